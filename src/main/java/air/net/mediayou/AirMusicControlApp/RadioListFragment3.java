/*
 * Browses a three-level radio catalog inside one fragment class and picks the level from the
 * "option" argument. "genre" lists AppSettings.artistJsonList. "list" shows the entries of one
 * genre, read from a cached JSON file or fetched by POST in FetchListThread. "radio" shows
 * stations from a cache file that LoadListTask reads, filters and sorts off the UI thread. Item
 * clicks replace this fragment with a new instance that carries the next level's arguments, and
 * handleBack rebuilds the previous level the same way. Most state is static, so the newest
 * instance's arguments, the fetch URL and the item list are shared with LoadListTask and outlive
 * each instance, while the player bar and preset buttons send HTTP commands through one shared
 * commandHandler.
 */
package air.net.mediayou.AirMusicControlApp;

import air.net.mediayou.AirMusicControlApp.rda.CityNameResolver;
import air.net.mediayou.AirMusicControlApp.rda.LocationNameResolver;
import air.net.mediayou.AirMusicControlApp.rda.LoginSyncService;
import air.net.mediayou.AirMusicControlApp.rda.JsonArrayParser;
import air.net.mediayou.AirMusicControlApp.rda.ProvinceNameResolver;
import air.net.mediayou.AirMusicControlApp.rda.RadioListSorter;

import app2.AppSettings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements BackNavigable through handleBack, which builds the previous catalog level as a new
 * instance of this class.
 */
public class RadioListFragment3 extends Fragment implements BackNavigable {

    /**
     * Set in onCreateView from the hosting AppCompatActivity. showGenres, showRadioList and
     * LoadListTask write its subtitle as totalLabel followed by an item count.
     */
    private static ActionBar actionBar;

    /**
     * Holds the transaction most recently begun by handleBack or a click handler. Each of them
     * begins a new one before use, so nothing carries over between navigations.
     */
    private static FragmentTransaction transaction;

    /**
     * Drives the 200 ms poll in loadContent that waits for the sync service. Because it is static,
     * loadContent, handleBack and onDestroy of a later instance can cancel a poll started by an
     * earlier one.
     */
    private static Handler updateHandler;

    /**
     * One static handler serves every delayed command chain: volume, stop and preset add. Each
     * chain step replaces it with a fresh Handler, and resetPlayerState removes the callbacks
     * queued on whichever handler the field holds at that moment.
     */
    private static Handler commandHandler;

    /**
     * True when no player command is in flight. Each button handler checks it and clears it before
     * starting a command, and it is set back to true by setupPlayer, by the end of each command
     * chain and by most failure paths.
     */
    private boolean idle;

    /**
     * Set after the first retry of FetchListThread has been started. The second retry reads it to
     * move from the second data host on to the backup mirror host.
     */
    private boolean backupTried;

    /**
     * Current list endpoint for FetchListThread. loadContent sets the primary host, and each retry
     * keeps the request path while swapping the host, so one request can pass through three hosts.
     */
    private static String url;

    /**
     * Catalog level of the newest instance: "genre", "list" or "radio". loadContent and handleBack
     * both switch on it.
     */
    private static String option;

    /**
     * Level the user came from, "genre" or "country". It is used as the title only when a "radio"
     * level still has no path.
     */
    private static String from;

    /**
     * Action bar title of this level. The click handlers pass it on as pre_path so that handleBack
     * can restore the parent's title.
     */
    private static String path;

    /**
     * Genre id for the "list" and "radio" levels. It names the cache files (langCode_value.json
     * for lists, Genre_value.json for stations) and is the id sent in the POST body.
     */
    private static String value;

    /**
     * Location filter for a "radio" level. Empty shows the whole genre file, "top" shows the first
     * ten sorted entries with every row badged, and any other value keeps only entries whose
     * loc_id equals it.
     */
    private static String id;

    /**
     * Title of the parent level. handleBack uses it as the path of the rebuilt "list" level.
     */
    private static String prePath;

    /**
     * Pending volume command, built by the mute icons and the seek bar with the literal DDD where
     * the host goes. sendVolumeCommand substitutes AppSettings.serverAddress just before sending.
     */
    private static String volumeUrl;

    /**
     * Path of the current level's cache file. loadContent sets it, and retryLoad reads it again
     * once the sync service finishes.
     */
    private static String cacheFilePath;

    /**
     * Localized total label with " : " appended. Every subtitle is this label plus a count, so a
     * 42-entry list shows the label followed by "42".
     */
    private static String totalLabel;

    /**
     * Progress layout, shown while a list loads or while a preset or stop command runs, and hidden
     * when the load or stop finishes.
     */
    private LinearLayout loadingLayout;

    private LinearLayout presetsLayout;

    private ImageView preset1View;

    private ImageView preset2View;

    private ImageView preset3View;

    private ImageView preset4View;

    private ImageView preset5View;

    private LinearLayout playerLayout;

    private ImageButton stopButton;

    private ImageButton muteButton;

    private ImageButton volumeButton;

    private SeekBar volumeSeekBar;

    /**
     * Marquee text of the player bar. setupPlayer fills it from AppSettings.volumeText, and
     * startPlaying replaces it with the stop label while the stop request runs.
     */
    private TextView nowPlayingText;

    private ImageButton backPlayButton;

    /**
     * Static and shared between this fragment's own lists and LoadListTask. Each load replaces it,
     * and onCreateView resets it to empty.
     */
    private static ArrayList<HashMap<String, String>> items;

    private ListView listView;

    /**
     * The host activity cast to ListActivity, which supplies openRda and showHomeFragment. The
     * cast in onCreateView throws ClassCastException for any other host.
     */
    private ListActivity activity;

    /**
     * Created with the no-argument Handler constructor while the fragment is constructed.
     * showRadioList therefore runs on the looper of the thread that built the fragment, not on
     * FetchListThread.
     */
    private Handler resultHandler = new ResultHandler(this);

    /**
     * Holds the fragment weakly so that a pending fetch result does not keep a destroyed fragment
     * alive. If the fragment has already been collected, the message is dropped.
     */
    private static class ResultHandler extends Handler {

        private WeakReference<RadioListFragment3> fragmentRef;

        ResultHandler(RadioListFragment3 fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RadioListFragment3 fragment = fragmentRef.get();
            if (fragment != null) {
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    // A bundle without "result" yields "", which showRadioList treats like "Error"
                    // by hiding the list.
                    fragment.showRadioList(bundle.getString("result", ""));
                }
            }
        }
    }

    /**
     * Downloads the list for value by POST and caches the body under logDir as
     * langCode_value.json, so later visits skip the network. It hands the body or "Error" to
     * resultHandler, and a failed download restarts the thread on the next host instead of
     * reporting.
     */
    private class FetchListThread extends Thread {

        @Override
        public void run() {
            super.run();
            // shouldRetry decides in finally whether to start another attempt or deliver the
            // bundle. received tells a failed download apart from a failed cache write.
            boolean shouldRetry = false;
            boolean received = false;
            Bundle bundle = new Bundle();

            try {
                URL httpsURL = new URL(RadioListFragment3.url);
                HttpURLConnection httpsConn = (HttpURLConnection) httpsURL.openConnection();
                httpsConn.setDoInput(true);
                // With setDoOutput(true) and POST, the form-encoded parameters written below
                // travel as the request body.
                httpsConn.setDoOutput(true);
                httpsConn.setRequestMethod("POST");
                httpsConn.setUseCaches(false);
                // Connecting and reading each give up after 6000 ms, so an unreachable host falls
                // into the retry path instead of blocking the thread.
                httpsConn.setConnectTimeout(6000);
                httpsConn.setReadTimeout(6000);
                httpsConn.connect();

                DataOutputStream writer = new DataOutputStream(httpsConn.getOutputStream());

                // The body carries the app language, a fixed os tag and the genre id from value.
                // value is appended without URL encoding.
                String params = "lan=" + AppSettings.langCode + "&os=N9XX_RDA&id=" + value;

                writer.write(params.getBytes());
                writer.flush();
                writer.close();

                InputStream is = httpsConn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                StringBuilder responseBuilder = new StringBuilder();
                String inputLine;

                // readLine drops line breaks, so the whole body is joined into one string before
                // it is parsed as JSON.
                while ((inputLine = reader.readLine()) != null) {
                    responseBuilder.append(inputLine);
                }

                String responseContent = responseBuilder.toString();
                bundle.putString("result", responseContent);
                // From here on the downloaded body is kept even if the cache write fails, because
                // the catch retries only when nothing was received.
                received = true;

                String filename = AppSettings.langCode + "_" + value + ".json";
                File file = new File(AppSettings.logDir, filename);
                // Overwrites any earlier cache file for the same language and genre. loadContent
                // reads this file on the next visit and skips the download.
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(responseContent.getBytes());
                fos.close();

            } catch (Exception e) {
                // On the backup mirror host there is no further retry. Any failure there,
                // including a cache write after a successful read, replaces the result with
                // "Error".
                if (RadioListFragment3.this.url.contains("http://backup2.radiomirror.example")) {
                    bundle.putString("result", "Error");
                } else if (!received) {
                    // only a failed download is retried, not a failed cache write
                    shouldRetry = true;
                }
            } finally {
                if (shouldRetry) {
                    // Keeps the request path and swaps only the host. Trace: the first failure
                    // moves from the primary host to the second data host and sets backupTried;
                    // the second failure moves on to the backup mirror; the third takes the branch
                    // above and reports "Error".
                    RadioListFragment3.url = "http://data2.stationdata.example" + java.net.URI.create(RadioListFragment3.url).getPath();

                    if (RadioListFragment3.this.backupTried) {
                        RadioListFragment3.url = "http://backup2.radiomirror.example" + java.net.URI.create(RadioListFragment3.url).getPath();
                    }

                    // The new thread reads the static url rewritten above. This thread then ends
                    // without sending a message, leaving delivery to the last attempt.
                    new FetchListThread().start();
                    backupTried = true;
                } else {
                    // Reached on success, after "Error" from the backup host, or after a failed
                    // cache write. The Message carries the bundle to resultHandler on the
                    // fragment's looper.
                    Message msg = new Message();
                    msg.setData(bundle);
                    RadioListFragment3.this.resultHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Reads a station cache file off the UI thread and rebuilds RadioListFragment3.items from it.
     * onPostExecute then shows a RadioAdapter, an error row or a no-data row. A fragment without a
     * view leaves the list untouched but still gets its subtitle updated.
     */
    static class LoadListTask extends AsyncTask<String, Void, String> {

        /**
         * Binds station maps to item_radio rows showing the name, a resolved location line, the
         * logo and a more button. Play and add-preset actions are offered through a dialog.
         */
        private static class RadioAdapter extends BaseAdapter {

            private static class ViewHolder {
                MarqueeText title;
                ImageView logo;
                ImageView topBadge;
                ImageView moreButton;
                TextView location;
            }

            private Activity activity;
            private RadioLogoLoader imageLoader;
            private LayoutInflater inflater;
            private ListView listView;
            /**
             * The list object RadioListFragment3.items held when the adapter was built. getCount
             * and getView read it directly.
             */
            private ArrayList<HashMap<String, String>> items;

            private RadioAdapter(Activity activity,
                                 ListView listView,
                                 ArrayList<HashMap<String, String>> data) {

                this.activity = activity;
                this.inflater = LayoutInflater.from(activity);
                this.listView = listView;
                this.items = data;
                this.imageLoader = new RadioLogoLoader();
            }

            @Override
            public int getCount() {
                return items.size();
            }

            /**
             * getItem and getItemId return placeholders. The click handlers take their data from
             * the map values captured in getView, not from the adapter position.
             */
            @Override
            public Object getItem(int index) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            /**
             * Saves a station as a preset on the server at AppSettings.serverAddress. After 100 ms
             * it polls every 500 ms until isSessionReady, sends SaveGlobeIR with the station id,
             * the URI-encoded name and pos=0, then polls again until the flag is set before
             * showAddResult reads the reply.
             */
            private void addPreset(final String id, final String name) {

                try {

                    // Replacing the shared static handler means a resetPlayerState from the player
                    // controls cancels this chain as well.
                    commandHandler = new Handler();

                    commandHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            if (AppSettings.isSessionReady) {

                                String requestUrl = "http://"
                                        + AppSettings.serverAddress
                                        + "/SaveGlobeIR?sid="
                                        + id
                                        + "&name="
                                        + android.net.Uri.encode(name)
                                        + "&pos=0";

                                // HttpRequest is created with the URL and 30000, and the object is
                                // not kept. showAddResult reads the outcome from
                                // AppSettings.serverResponse rather than from this object.
                                new HttpRequest(requestUrl, 30000);
                                commandHandler = new Handler();
                                commandHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                        if (AppSettings.isSessionReady) {
                                            showAddResult();

                                        } else {
                                            // Re-posts itself on the current commandHandler every
                                            // 500 ms until the flag is true, with no limit on
                                            // attempts.
                                            commandHandler.postDelayed(this, 500);
                                        }
                                    }

                                }, 500);

                            } else {
                                commandHandler.postDelayed(this, 500);
                            }
                        }

                    }, 100);

                } catch (Exception e) {
                    // Ignore
                }
            }

            /**
             * Shows a non-cancelable dialog titled with the station name. Play opens the station
             * through ListActivity.openRda with the row's JSON, and the second action adds it as a
             * preset; only the close icon or one of these actions dismisses the dialog.
             */
            private void showActionDialog(final String id,
                                          String name,
                                          final String data) {

                final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                View view = View.inflate(activity, R.layout.actions, null);
                TextView actionTitle = view.findViewById(R.id.tv_act_title);
                TextView action1 = view.findViewById(R.id.tv_act1);
                TextView action2 = view.findViewById(R.id.tv_act2);
                ImageView ingnoreView = view.findViewById(R.id.iv_close);

                actionTitle.setText(name);
                action2.setVisibility(View.VISIBLE);

                ingnoreView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                action1.setText(R.string.play);

                action1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((ListActivity) activity).openRda(data, "");
                        dialog.dismiss();
                    }
                });

                action2.setText(R.string.preset_add);

                action2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        addPreset(id, name);
                        dialog.dismiss();
                    }
                });

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(view);
                // With setCancelable(false), neither the back key nor a tap outside closes the
                // dialog.
                dialog.setCancelable(false);
                dialog.show();
            }

            /**
             * Turns the server reply into a toast. The raw AppSettings.serverResponse is the
             * default result, and text inside an rt or reson element replaces it. "OK" shows the
             * preset-added text, "EXIST" the already-exists text, and any other result or a parse
             * failure the add-failed text.
             */
            private void showAddResult() {

                String result = AppSettings.serverResponse;

                try {

                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(true);
                    XmlPullParser parser = factory.newPullParser();
                    parser.setInput(new StringReader(result));
                    int eventType = parser.getEventType();
                    String tagName = null;

                    // Walks the pull-parser events. tagName remembers the most recent start tag so
                    // that each TEXT event can be matched to its element.
                    while (eventType != XmlPullParser.END_DOCUMENT) {

                        if (eventType == XmlPullParser.START_TAG) {
                            tagName = parser.getName();

                        } else if (eventType == XmlPullParser.TEXT) {

                            if (tagName != null) {

                                switch (tagName) {

                                    case "rt": {
                                        String text = parser.getText();

                                        if (text != null) {
                                            result = text;
                                        }

                                        break;
                                    }

                                    case "reson": {
                                        String text = parser.getText();

                                        if (text != null) {
                                            result = text;
                                        }

                                        break;
                                    }
                                }
                            }
                        }

                        eventType = parser.next();
                    }

                    // Example: a reply containing <rt>EXIST</rt> sets result to "EXIST" and shows
                    // the preset_exist toast.
                    switch (result) {

                        case "OK":
                            Toast toast1 = Toast.makeText(activity, R.string.preset_add, Toast.LENGTH_SHORT);
                            toast1.show();
                            break;

                        case "EXIST":
                            Toast toast2 = Toast.makeText(activity, R.string.preset_exist, Toast.LENGTH_SHORT);
                            toast2.show();
                            break;

                        default:
                            Toast toast3 = Toast.makeText(activity, R.string.add_fail, Toast.LENGTH_SHORT);
                            toast3.show();
                            break;
                    }

                } catch (Exception e) {
                    Toast toast6 = Toast.makeText(activity, R.string.add_fail, Toast.LENGTH_SHORT);
                    toast6.show();
                }
            }

            /**
             * The more button opens the same action dialog as a long press on the row.
             */
            private void onMoreClick(final String id,
                                     final String name,
                                     final String data,
                                     View view) {

                showActionDialog(id, name, data);
            }

            /**
             * A plain tap plays the station at once, passing the row's JSON and an empty mode
             * string to openRda, with no dialog.
             */
            private void onItemClick(String data, View view) {
                ((ListActivity) activity).openRda(data, "");
            }

            /**
             * Focuses the marquee title before the dialog appears. Returning true consumes the
             * long press, so the row's click listener does not also start playback.
             */
            private boolean onItemLongClick(ViewHolder viewHolder,
                                            String id,
                                            String name,
                                            String data,
                                            View view) {

                viewHolder.title.requestFocus();
                showActionDialog(id, name, data);
                return true;
            }

            /**
             * Called by RadioLogoLoader when a logo arrives, and looks the logo view up by tag in
             * the ListView. getView tags each logo view with the current station id, so a recycled
             * row now showing another station no longer matches and keeps its image.
             */
            private void setLogo(String logoId, Bitmap bitmap, String url) {

                ImageView logoView = (ImageView) this.listView.findViewWithTag(logoId);

                if (logoView != null && bitmap != null) {
                    logoView.setImageBitmap(bitmap);
                }
            }

            /**
             * Builds one row. It reads the station's map, resolves loc_id, prov_id and city_id
             * into names, merges them into one location line, reuses or inflates the row, rebinds
             * the listeners to this station and requests its logo. Any exception is swallowed and
             * the view is returned as far as it was bound.
             */
            @Override
            public View getView(int index, View view, ViewGroup parent) {

                View thisView = view;

                try {

                    ViewHolder viewHolder;
                    HashMap<String, String> item = this.items.get(index);
                    String id = item.get("id");
                    String name = item.get("name");
                    String locId = item.get("loc_id");
                    String provId = item.get("prov_id");
                    String cityId = item.get("city_id");
                    String data = item.get("data");
                    int listSize = this.items.size();
                    // The key given to the loader is the station id plus ".png", while the view
                    // tag is the bare id. The callback passes the bare id to setLogo, so the
                    // lookup matches the tag.
                    String logoId = id + ".png";

                    String location;

                    // LoadListTask stores "" for missing ids, so these checks normally pass an
                    // empty string to the resolvers. The "" branches apply only to maps that lack
                    // the key.
                    if (locId != null) {
                        location = new LocationNameResolver().resolve(locId);

                    } else {
                        location = "";
                    }

                    String provName;

                    if (provId != null) {
                        provName = new ProvinceNameResolver().resolve(provId);

                    } else {
                        provName = "";
                    }

                    String cityName;

                    if (cityId != null) {
                        cityName = new CityNameResolver().resolve(cityId);

                    } else {
                        cityName = "";
                    }

                    // Without a city the line is "province, location" unless the two names are
                    // equal. Example: province P and location L give "P, L"; P equal to L leaves
                    // just "L".
                    if (cityName.equals("")) {
                        String locProValue = provName + ", " + location;

                        if (!provName.equals(location)) {
                            location = locProValue;
                        }

                    } else {
                        // With a city the line is "city, province, location". It is shortened to
                        // "province, location" when city and province match, and left as the bare
                        // location only when city and province both equal it. Example: C, P, L
                        // gives "C, P, L", and P, P, L gives "P, L".
                        String locProCityValue = cityName + ", " + provName + ", " + location;

                        if (!provName.equals(location) || !cityName.equals(location)) {

                            if (cityName.equals(provName)) {
                                location = provName + ", " + location;

                            } else {
                                location = locProCityValue;
                            }
                        }
                    }

                    // A null convertView means a fresh row. The child views are cached in a
                    // ViewHolder kept as the row tag, and text sizes are set only here, so
                    // recycled rows keep the sizes set at inflation.
                    if (view == null) {
                        thisView = this.inflater.inflate(R.layout.item_radio, parent, false);
                        viewHolder = new ViewHolder();
                        viewHolder.logo = thisView.findViewById(R.id.img_logo);
                        viewHolder.topBadge = thisView.findViewById(R.id.iv_top);
                        viewHolder.title = thisView.findViewById(R.id.mt_radio);
                        viewHolder.location = thisView.findViewById(R.id.tv_loc);
                        viewHolder.moreButton = thisView.findViewById(R.id.iv_more);

                        // Text sizes are chosen by the string value of AppSettings.serverHost. A
                        // value not listed keeps the layout's sizes, and "1.19" changes only the
                        // location size.
                        switch (AppSettings.serverHost) {

                            case "1.5":
                                viewHolder.title.setTextSize(11);
                                viewHolder.location.setTextSize(10);
                                break;

                            case "1.35":
                                viewHolder.title.setTextSize(12);
                                viewHolder.location.setTextSize(11);
                                break;

                            case "1.40":
                                viewHolder.title.setTextSize(12);
                                viewHolder.location.setTextSize(10);
                                break;

                            case "1.42":
                                viewHolder.title.setTextSize(12);
                                viewHolder.location.setTextSize(10);
                                break;

                            case "1.19":
                                viewHolder.location.setTextSize(12);
                                break;

                            case "1.3":
                                viewHolder.title.setTextSize(13);
                                viewHolder.location.setTextSize(11);
                                break;

                            case "1.15":
                                viewHolder.title.setTextSize(14);
                                viewHolder.location.setTextSize(12);
                                break;

                            case "1.2":
                                viewHolder.title.setTextSize(15);
                                viewHolder.location.setTextSize(12);
                                break;
                        }

                        // Badge rule: the first five rows of a list longer than ten, or every row
                        // of a "top" list. Example: index 3 of 25 rows is badged, and index 3 of 8
                        // rows is not.
                        if (listSize > 10 && index < 5 || RadioListFragment3.id.equals("top")) {
                            viewHolder.topBadge.setVisibility(View.VISIBLE);
                        }

                        thisView.setTag(viewHolder);

                    } else {
                        // A recycled row may have shown a badged station, so the badge is hidden
                        // first and shown again only if this position qualifies.
                        viewHolder = (ViewHolder) view.getTag();
                        viewHolder.topBadge = view.findViewById(R.id.iv_top);
                        viewHolder.topBadge.setVisibility(View.GONE);

                        if (listSize > 10 && index < 5 || RadioListFragment3.id.equals("top")) {
                            viewHolder.topBadge.setVisibility(View.VISIBLE);
                        }
                    }

                    viewHolder.title.setText(name);
                    viewHolder.location.setText(location);
                    viewHolder.location.setVisibility(View.VISIBLE);

                    // Listeners are set on every bind so that they capture this row's id, name and
                    // data, not those of the station the recycled view showed before.
                    viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            RadioAdapter.this.onMoreClick(id, name, data, view);
                        }
                    });

                    // Tag that setLogo checks when a logo arrives later.
                    viewHolder.logo.setTag(id);

                    thisView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            RadioAdapter.this.onItemClick(data, view);
                        }
                    });

                    thisView.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View view) {
                            return RadioAdapter.this.onItemLongClick(viewHolder, id, name, data, view);
                        }
                    });

                    // A non-null bitmap is shown at once. Otherwise the default artwork is shown,
                    // and the callback can replace it later through setLogo.
                    Bitmap bitmap = this.imageLoader.load(logoId,
                            new RadioLogoLoader.LogoCallback() {

                                @Override
                                public void onLoaded(Bitmap logo, String url) {

                                    RadioAdapter.this.setLogo(id, logo, url);
                                }

                            }, AppSettings.listOffset, AppSettings.listLimit);

                    if (bitmap != null) {
                        viewHolder.logo.setImageBitmap(bitmap);

                    } else {
                        viewHolder.logo.setImageBitmap(AppSettings.defaultArtwork);
                    }

                } catch (Exception e) {
                    // Ignore
                }

                return thisView;
            }
        }

        /**
         * Weak references, so that a long file read does not keep a closed activity or its
         * fragment alive.
         */
        private WeakReference<Activity> activityRef;
        private WeakReference<RadioListFragment3> fragmentRef;

        LoadListTask(Activity activity, RadioListFragment3 fragment) {
            this.activityRef = new WeakReference<>(activity);
            this.fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Keeps only entries whose loc_id equals RadioListFragment3.id, in their original order,
         * then passes the result through JsonArrayParser.parse. This is called only with a
         * non-empty id, so entries without loc_id (read as "") are dropped.
         */
        private JSONArray filterByLocation(JSONArray items) throws JSONException {
            JSONArray filteredItems = new JSONArray();

            int length = items.length();

            for (int i = 0; i < length; i++) {
                JSONObject locationObject = items.getJSONObject(i);
                String locId = locationObject.optString("loc_id", "");

                if (locId.equals(RadioListFragment3.id)) {
                    filteredItems.put(items.getJSONObject(i));
                }
            }

            filteredItems = new JsonArrayParser().parse(filteredItems);
            return filteredItems;
        }

        /**
         * Runs off the UI thread with the cache file path as its single argument. It returns
         * "Done" after rebuilding RadioListFragment3.items, or "Error" when the file is missing or
         * unreadable, holds invalid JSON, or contains the NG status text.
         */
        @Override
        protected String doInBackground(String... strings) {

            try {
                String cacheFilePath = strings[0];

                FileReader fileReader = new FileReader(cacheFilePath);
                BufferedReader bufferedReader = new BufferedReader(fileReader);

                StringBuilder stringBuilder = new StringBuilder();
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                String content = stringBuilder.toString();
                fileReader.close();

                // A cached reply containing the NG status text is deleted. The next visit to this
                // genre then finds no file and starts the sync service again instead of reading
                // it.
                if (content.contains("\"status\" : \"NG\"")) {
                    File file = new File(cacheFilePath);
                    file.delete();
                    return "Error";
                }

                // items is replaced on this worker thread. The adapter is built from it only in
                // onPostExecute, after this method returns.
                RadioListFragment3.items = new ArrayList<>();
                JSONArray locationArray = new JSONArray(content);

                // The "top" id and the empty id both skip filtering; only a real location id
                // narrows the array.
                if (!RadioListFragment3.id.equals("top")) {

                    if (!RadioListFragment3.id.equals("")) {
                        locationArray = filterByLocation(locationArray);
                    }
                }

                // Sorting comes after filtering, so the top-five name rule and the ten-entry cap
                // below apply to the sorted order.
                locationArray = new RadioListSorter().sort(locationArray);

                for (int i = 0; i < locationArray.length(); i++) {
                    JSONObject jsonObject = locationArray.getJSONObject(i);

                    String langCode = jsonObject.optString("lan_code");
                    String id = jsonObject.optString("rad_id");
                    String name = jsonObject.optString("rad_name");
                    String enName = jsonObject.optString("rad_ename");
                    String locId = jsonObject.optString("loc_id", "");
                    String provId = jsonObject.optString("prov_id", "");
                    String cityId = jsonObject.optString("city_id", "");
                    String playType = jsonObject.optString("play_type", "N");

                    // the top five of a long list show their English name for foreign stations
                    if (i < 5
                            && locationArray.length() > 10
                            && !enName.equals("")
                            && !AppSettings.langCode.equals(langCode)) {

                        name = enName;
                    }

                    // A "top" list stops at index 10. The check sits after the name choice but
                    // before the add, so exactly indexes 0 to 9 are kept.
                    if (RadioListFragment3.id.equals("top") && i == 10) {
                        break;
                    }

                    HashMap<String, String> map = new HashMap<>();
                    map.put("id", id);
                    map.put("name", name);
                    map.put("loc_id", locId);
                    map.put("prov_id", provId);
                    map.put("city_id", cityId);
                    map.put("play_type", playType);
                    // The full JSON entry is kept as a string so that playback and the action
                    // dialog can pass it to openRda unchanged.
                    map.put("data", jsonObject.toString());
                    RadioListFragment3.items.add(map);
                }

                return "Done";

            } catch (Exception ex) {
                return "Error";
            }
        }

        /**
         * Runs on the UI thread. A missing or finishing activity skips everything, and a fragment
         * without a view skips the list and keeps only the subtitle update.
         */
        @Override
        protected void onPostExecute(String result) {

            Activity activity = this.activityRef.get();

            if (activity == null || activity.isFinishing()) {
                return;
            }

            RadioListFragment3 fragment = this.fragmentRef.get();
            View view = fragment != null ? fragment.getView() : null;

            try {
                // The count is taken before any branch, so on "Error" it reports whatever items
                // held when doInBackground stopped.
                String actionBarTitle = RadioListFragment3.totalLabel + RadioListFragment3.items.size();
                ListView listView;
                LinearLayout layout;
                ArrayList<HashMap<String, String>> msgItems;

                if (view != null) {
                    listView = view.findViewById(R.id.lv);
                    layout = view.findViewById(R.id.ll_load);
                    msgItems = new ArrayList<>();

                    // An error or an empty list is shown as one row through a SimpleAdapter on the
                    // msg layout. Only a non-empty list gets a RadioAdapter and is explicitly made
                    // visible.
                    if (result.equals("Error")) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("name", activity.getResources().getString(R.string.error));
                        msgItems.add(map);

                        SimpleAdapter adapter = new SimpleAdapter(activity,
                                msgItems,
                                R.layout.msg,
                                new String[]{"name"},
                                new int[]{R.id.tv_msg});

                        listView.setAdapter(adapter);

                    } else {
                        if (RadioListFragment3.items.size() > 0) {
                            RadioAdapter adapter = new RadioAdapter(activity,
                                    listView, RadioListFragment3.items);
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);

                        } else {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("name", activity.getResources().getString(R.string.no_data));
                            msgItems.add(map);

                            SimpleAdapter adapter = new SimpleAdapter(activity,
                                    msgItems,
                                    R.layout.msg,
                                    new String[]{"name"},
                                    new int[]{R.id.tv_msg});

                            listView.setAdapter(adapter);
                        }
                    }

                    // The progress layout is hidden only when the view exists.
                    layout.setVisibility(View.GONE);
                }

                RadioListFragment3.actionBar.setSubtitle(actionBarTitle);

            } catch (Exception ex) {
                String actionBarTitle = RadioListFragment3.totalLabel + "0";
                RadioListFragment3.actionBar.setSubtitle(actionBarTitle);
            }
        }
    }

    /**
     * Reloads from cacheFilePath after the sync poll sees that the service has finished. If the
     * service wrote no file, LoadListTask returns "Error" and an error row appears.
     */
    private void retryLoad() {
        LoadListTask loadListTask = new LoadListTask(activity, this);
        loadListTask.execute(cacheFilePath);
    }

    /**
     * Reads the player state from the XML in AppSettings.serverResponse. A vol element's text goes
     * to AppSettings.shuffleMode and a mute element's text to AppSettings.scanProgress, which
     * setupPlayer and later volume URLs read. Non-numeric text throws and ends parsing, but
     * finally restores idle either way.
     */
    private void applyVolumeXml() {

        try {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(AppSettings.serverResponse));
            int eventType = parser.getEventType();
            String tagName = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_TAG) {
                    tagName = parser.getName();

                } else if (eventType == XmlPullParser.TEXT) {

                    if (tagName != null) {
                        String result;

                        switch (tagName) {

                            case "vol":
                                result = parser.getText();

                                if (result != null) {
                                    AppSettings.shuffleMode = Integer.parseInt(result);
                                }

                                break;

                            case "mute":
                                result = parser.getText();

                                if (result != null) {
                                    AppSettings.scanProgress = Integer.parseInt(result);
                                }

                                break;
                        }
                    }
                }

                eventType = parser.next();
            }

            // When multi-room addresses exist, the same command is passed to RemoteCommandSender
            // together with "vol" and volumeUrl, which still holds the DDD token.
            if (AppSettings.multiRoomIps.size() > 0) {
                new RemoteCommandSender("vol", volumeUrl);
            }

        } catch (Exception e) {
            // Ignore

        } finally {
            idle = true;
        }
    }

    /**
     * Sends volumeUrl once the session is ready and applies the reply. It cancels pending chains,
     * waits 500 ms, and polls every 500 ms until isSessionReady; it then substitutes the host,
     * sends, and polls until the session is ready and serverResponse is non-empty before calling
     * applyVolumeXml. Without a URL or a host it only restores idle.
     */
    private void sendVolumeCommand() {

        try {

            if (volumeUrl != null && AppSettings.serverAddress != null) {
                resetPlayerState(true);
                commandHandler = new Handler();

                // wait for the session, send the command, then wait for its reply
                commandHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if (AppSettings.isSessionReady) {
                            String requestUrl = volumeUrl.replace("DDD", AppSettings.serverAddress);
                            new HttpRequest(requestUrl, 5000);
                            commandHandler = new Handler();

                            commandHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    // Both conditions must hold before the reply is parsed. Until
                                    // they do, the runnable re-posts itself every 500 ms.
                                    if (AppSettings.isSessionReady && !AppSettings.serverResponse.equals("")) {
                                        idle = true;
                                        applyVolumeXml();

                                    } else {
                                        commandHandler.postDelayed(this, 500);
                                    }
                                }

                            }, 500);

                        } else {
                            commandHandler.postDelayed(this, 500);
                        }
                    }

                }, 500);

            } else {
                idle = true;
            }

        } catch (Exception e) {
            idle = true;
        }
    }

    /**
     * Touch handler of the mute icon. ACTION_DOWN cancels pending chains when idle, and ACTION_UP
     * swaps the icons and sends mute=0 with the stored volume from AppSettings.shuffleMode.
     * Example: a stored volume of 12 gives vol=12&mute=0.
     */
    private void onUnmuteTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();

        if (action == MotionEvent.ACTION_DOWN) {

            if (idle) {
                resetPlayerState(true);
            }

        } else if (action == MotionEvent.ACTION_UP) {

            if (idle) {
                idle = false;
                muteButton.setVisibility(View.GONE);
                volumeButton.setVisibility(View.VISIBLE);
                volumeUrl = "http://DDD/setvol?vol=" + AppSettings.shuffleMode + "&mute=0";
                sendVolumeCommand();
            }
        }
    }

    /**
     * Mirror of onUnmuteTouch for the volume icon. It shows the mute icon and sends mute=1 with
     * the stored volume, so the level is kept for a later unmute.
     */
    private void onMuteTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();

        if (action == MotionEvent.ACTION_DOWN) {

            if (idle) {
                resetPlayerState(true);
            }

        } else if (action == MotionEvent.ACTION_UP) {

            if (idle) {
                idle = false;
                muteButton.setVisibility(View.VISIBLE);
                volumeButton.setVisibility(View.GONE);
                volumeUrl = "http://DDD/setvol?vol=" + AppSettings.shuffleMode + "&mute=1";
                sendVolumeCommand();
            }
        }
    }

    /**
     * Once the session is ready, schedules the stop request. When it is ready again, hides the
     * player and sets artworkUrl to "N", which keeps the bar hidden in resetPlayerState and in onCreateView.
     * The catch covers only the scheduling.
     */
    private void startPlaying() {

        try {
            // Shown now and hidden by the inner runnable once the stop sequence completes.
            loadingLayout.setVisibility(View.VISIBLE);
            nowPlayingText.setText(R.string.stop);

            commandHandler = new Handler();

            commandHandler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (AppSettings.isSessionReady) {
                        // The StopRequestScheduler instance is not kept. The next runnable waits
                        // for isSessionReady again before hiding the bar.
                        new StopRequestScheduler();
                        commandHandler = new Handler();

                        commandHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                if (AppSettings.isSessionReady) {
                                    idle = true;
                                    playerLayout.setVisibility(View.GONE);
                                    loadingLayout.setVisibility(View.GONE);
                                    AppSettings.artworkUrl = "N";

                                } else {
                                    commandHandler.postDelayed(this, 500);
                                }
                            }

                        }, 500);

                    } else {
                        commandHandler.postDelayed(this, 500);
                    }
                }

            }, 500);

        } catch (Exception e) {
            loadingLayout.setVisibility(View.GONE);
            idle = true;
        }
    }

    /**
     * Accepted only when idle. It clears isSearching and any pending chains, then runs the stop
     * sequence, which sets idle again when it completes.
     */
    private void onStopClick(View view) {
        if (idle) {
            idle = false;
            resetPlayerState(true);
            startPlaying();
        }
    }

    private void onPreset1Click(View view) {
        sendHotKey(0);
    }

    private void onPreset2Click(View view) {
        sendHotKey(1);
    }

    private void onPreset3Click(View view) {
        sendHotKey(2);
    }

    private void onPreset4Click(View view) {
        sendHotKey(3);
    }

    private void onPreset5Click(View view) {
        sendHotKey(4);
    }

    /**
     * Plays preset slot index (0 to 4) from AppSettings.historyItems by building a minimal station
     * JSON and calling openRda in "HotKey" mode. Example: index 2 sends key "3" with that slot's
     * id and name and play_type "D". A slot beyond historyItems throws, and the exception is
     * caught here.
     */
    private void sendHotKey(int index) {

        try {
            loadingLayout.setVisibility(View.VISIBLE);
            // Passing false cancels pending chains but leaves AppSettings.isSearching as it was.
            resetPlayerState(false);
            JSONObject hotkeyObject = AppSettings.historyItems.getJSONObject(index);
            JSONObject hotkeyDetailsObject = new JSONObject();
            hotkeyDetailsObject.put("key", String.valueOf(index + 1));
            hotkeyDetailsObject.put("rad_id", hotkeyObject.get("id"));
            hotkeyDetailsObject.put("rad_name", hotkeyObject.get("name"));
            hotkeyDetailsObject.put("play_type", "D");
            String extra = hotkeyDetailsObject.toString();
            activity.openRda(extra, "HotKey");

        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Opens the playback screen through openRda with AppSettings.pinLabel and mode "BPM". This is
     * the same action as tapping the player bar.
     */
    private void onBackPlayClick(View view) {

        if (idle) {
            idle = false;
            resetPlayerState(false);
            activity.openRda(AppSettings.pinLabel, "BPM");
        }
    }

    /**
     * Same as onBackPlayClick, bound to the whole player bar, and guarded by idle in the same way.
     */
    private void onPlayerClick(View view) {

        if (idle) {
            idle = false;
            resetPlayerState(false);
            activity.openRda(AppSettings.pinLabel, "BPM");
        }
    }

    /**
     * Common reset before a new command. With reset true it clears AppSettings.isSearching; it
     * removes every callback queued on commandHandler when one exists; and it hides the player bar
     * when AppSettings.artworkUrl is "N". Exceptions, such as from a null artworkUrl, are
     * swallowed.
     */
    private void resetPlayerState(boolean reset) {

        try {

            if (reset) {
                AppSettings.isSearching = false;
            }

            if (commandHandler != null) {
                commandHandler.removeCallbacksAndMessages(null);
            }

            if (AppSettings.artworkUrl.equals("N")) {
                playerLayout.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Shows the player bar and wires its controls. onCreateView calls it when
     * AppSettings.artworkUrl and lastCommand are both "Y", and setting idle here makes the
     * controls accept input.
     */
    public void setupPlayer() {

        try {
            stopButton.setVisibility(View.VISIBLE);
            playerLayout.setVisibility(View.VISIBLE);
            idle = true;

            // Tapping the bar or the back-play button reopens the playback screen only when
            // AppSettings.currentAlbum is "Y".
            if (AppSettings.currentAlbum.equals("Y")) {
                playerLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onPlayerClick(view);
                    }
                });

                backPlayButton.setVisibility(View.VISIBLE);

                backPlayButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onBackPlayClick(view);
                    }
                });
            }

            stopButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onStopClick(view);
                }
            });

            // scanProgress holds the mute flag from the last reply. 1 shows the mute icon, and any
            // other value shows the volume icon.
            if (AppSettings.scanProgress == 1) {
                volumeButton.setVisibility(View.GONE);

            } else {
                muteButton.setVisibility(View.GONE);
            }

            // The mute icon unmutes and the volume icon mutes. Returning true consumes the whole
            // gesture, so each handler sees both ACTION_DOWN and ACTION_UP.
            muteButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    onUnmuteTouch(view, motionEvent);
                    return true;
                }
            });

            volumeButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    onMuteTouch(view, motionEvent);
                    return true;
                }
            });

            // The range is 0 to AppSettings.volumeLevel, starting at the stored volume. The
            // listener is attached afterwards, so this setProgress builds no URL.
            volumeSeekBar.setMax(AppSettings.volumeLevel);
            volumeSeekBar.setProgress(AppSettings.shuffleMode);

            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Dragging only prepares volumeUrl and swaps the icons; nothing is sent until
                    // the finger lifts. Example: progress 0 gives vol=0&mute=1, and progress 9
                    // gives vol=9&mute=0.
                    int k = 0;
                    int j = seekBar.getProgress();

                    if (j == 0) {
                        muteButton.setVisibility(View.VISIBLE);
                        volumeButton.setVisibility(View.GONE);
                        k = 1;

                    } else {
                        muteButton.setVisibility(View.GONE);
                        volumeButton.setVisibility(View.VISIBLE);
                    }

                    volumeUrl = "http://DDD/setvol?vol=" + i + "&mute=" + k;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                    if (idle) {
                        resetPlayerState(true);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                    // The URL from the last onProgressChanged is sent only when no other command
                    // is in flight.
                    if (idle) {
                        idle = false;
                        sendVolumeCommand();
                    }
                }
            });

            nowPlayingText.setText(AppSettings.volumeText);
            nowPlayingText.setSingleLine(true);
            nowPlayingText.setSelected(true);
            nowPlayingText.setFocusable(true);

        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Shows the preset row and enables one button for each filled history slot; onCreateView calls
     * it only when AppSettings.userToken is "1". All five buttons start disabled, and slots four
     * and five are hidden when AppSettings.presetCount is below their number.
     */
    public void setupPresets() {

        try {
            presetsLayout.setVisibility(View.VISIBLE);
            int historyLength = AppSettings.historyItems.length();
            preset1View.setEnabled(false);
            preset2View.setEnabled(false);
            preset3View.setEnabled(false);
            preset4View.setEnabled(false);
            preset5View.setEnabled(false);

            if (AppSettings.presetCount < 4) {
                preset4View.setVisibility(View.GONE);
            }

            if (AppSettings.presetCount < 5) {
                preset5View.setVisibility(View.GONE);
            }

            if (AppSettings.presetCount > 0) {
                // A positive preset count also marks the session ready, which lets command chains
                // waiting on isSessionReady proceed.
                AppSettings.isSessionReady = true;

                if (AppSettings.presetCount < 4) {
                    preset4View.setVisibility(View.GONE);
                }

                if (AppSettings.presetCount < 5) {
                    preset5View.setVisibility(View.GONE);
                }

                // The continue statements inside the switch jump to the next slot, so an
                // "emptyfile" slot stays disabled. Slots four and five become visible whenever
                // history has entries for them: with presetCount 3 and five history entries, both
                // end up visible. Entries past index 4 are ignored.
                for (int i = 0; i < historyLength; i++) {
                    JSONObject jsonObject = AppSettings.historyItems.getJSONObject(i);
                    // a preset without a name aborts the setup
                    jsonObject.getString("name");
                    String status = jsonObject.getString("status");

                    switch (i) {

                        case 0:

                            if (status.equals("emptyfile")) continue;

                            preset1View.setEnabled(true);

                            preset1View.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    onPreset1Click(view);
                                }
                            });

                            break;

                        case 1:

                            if (status.equals("emptyfile")) continue;

                            preset2View.setEnabled(true);

                            preset2View.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    onPreset2Click(view);
                                }
                            });

                            break;

                        case 2:

                            if (status.equals("emptyfile")) continue;

                            preset3View.setEnabled(true);

                            preset3View.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    onPreset3Click(view);
                                }
                            });

                            break;

                        case 3:
                            preset4View.setVisibility(View.VISIBLE);

                            if (status.equals("emptyfile")) continue;

                            preset4View.setEnabled(true);

                            preset4View.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    onPreset4Click(view);
                                }
                            });

                            break;

                        case 4:
                            preset5View.setVisibility(View.VISIBLE);

                            if (status.equals("emptyfile")) continue;

                            preset5View.setEnabled(true);

                            preset5View.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    onPreset5Click(view);
                                }
                            });

                            break;
                    }
                }
            }

        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Stops the sync poll so that retryLoad does not run after the fragment is gone. Chains queued
     * on commandHandler are left as they are.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (updateHandler != null) {
            updateHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Binds the views, resets the shared item list, shows presets and the player as AppSettings
     * allows, copies the arguments into the static fields, sets up the action bar, and starts
     * loadContent. Without arguments, the static fields keep the values of the previous instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list, container, false);
        loadingLayout = view.findViewById(R.id.ll_load);
        listView = view.findViewById(R.id.lv);
        items = new ArrayList<>();

        presetsLayout = view.findViewById(R.id.ll_presets);
        preset1View = view.findViewById(R.id.iv_p1);
        preset2View = view.findViewById(R.id.iv_p2);
        preset3View = view.findViewById(R.id.iv_p3);
        preset4View = view.findViewById(R.id.iv_p4);
        preset5View = view.findViewById(R.id.iv_p5);

        if (AppSettings.userToken.equals("1")) {
            setupPresets();
        }

        playerLayout = view.findViewById(R.id.ll_player);
        stopButton = view.findViewById(R.id.ib_stop);
        muteButton = view.findViewById(R.id.ib_mute);
        volumeButton = view.findViewById(R.id.ib_volume);
        volumeSeekBar = view.findViewById(R.id.sb);
        nowPlayingText = view.findViewById(R.id.tv_play_background);
        nowPlayingText.setSelected(true);
        backPlayButton = view.findViewById(R.id.ib_back_play);
        playerLayout.setVisibility(View.GONE);

        if (AppSettings.artworkUrl.equals("Y") && AppSettings.lastCommand.equals("Y")) {
            setupPlayer();
        }

        Bundle bundle = this.getArguments();

        if (bundle != null) {
            // Defaults are option "genre", path the genre title, and empty strings for the rest. A
            // missing id therefore means no location filter on a "radio" level.
            option = bundle.getString("option", "genre");
            from = bundle.getString("from", "");
            path = bundle.getString("path", getString(R.string.genre));
            value = bundle.getString("value", "");
            id = bundle.getString("id", "");
            prePath = bundle.getString("pre_path", "");
        }

        this.activity = (ListActivity) getActivity();

        if (this.activity != null) {
            actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

            // AppSetup is created when imageDir is null or the genre list is empty; showGenres
            // reads that list later.
            if (AppSettings.imageDir == null || AppSettings.artistJsonList.length() == 0) {
                new AppSetup(activity);
            }

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setTitle(path);
            }

            totalLabel = getResources().getString(R.string.total) + " : ";
        }

        // Runs after the arguments and totalLabel are set, because every load path reads them.
        loadContent();
        return view;
    }

    /**
     * Chooses the source by option. "genre" builds the list from memory, "list" reads
     * langCode_value.json or fetches it, and "radio" reads Genre_value.json through LoadListTask
     * or asks LoginSyncService to produce it. An empty value loads nothing for "list" or "radio",
     * and any other option loads nothing at all.
     */
    private void loadContent() {

        try {
            FileReader fileReader;
            BufferedReader bufferedReader;
            StringBuilder stringBuilder;
            String line;
            loadingLayout.setVisibility(View.VISIBLE);

            switch (RadioListFragment3.option) {

                case "genre":
                    // The genre level always uses the genre title, whatever path the arguments
                    // gave.
                    path = getResources().getString(R.string.genre);
                    showGenres();
                    break;

                case "list":

                    // On a cache hit the file content goes straight to showRadioList on the UI
                    // thread. On a miss, FetchListThread starts on the primary host and the result
                    // comes back through resultHandler.
                    if (!value.equals("")) {
                        String filename = AppSettings.langCode + "_" + value + ".json";
                        File file = new File(AppSettings.logDir, filename);
                        cacheFilePath = file.toString();

                        if (file.exists()) {
                            fileReader = new FileReader(file);
                            bufferedReader = new BufferedReader(fileReader);

                            stringBuilder = new StringBuilder();

                            while ((line = bufferedReader.readLine()) != null) {
                                stringBuilder.append(line);
                            }

                            String content = stringBuilder.toString();
                            fileReader.close();
                            showRadioList(content);

                        } else {
                            RadioListFragment3.url = "http://update.stationdata.example/embedded/Genre_Country_GZ.php";
                            new FetchListThread().start();
                        }
                    }

                    break;

                case "radio":

                    if (RadioListFragment3.path == null) {
                        RadioListFragment3.path = from;
                    }

                    if (!value.equals("")) {
                        String filename = "Genre_" + value + ".json";
                        File file = new File(AppSettings.cacheDir, filename);
                        cacheFilePath = file.toString();

                        if (file.exists()) {
                            LoadListTask loadListTask = new LoadListTask(activity, this);
                            loadListTask.execute(cacheFilePath);

                        } else {

                            // The sync starts only when checkNetworkAndNotify returns false, the
                            // same result that the click handlers accept as no error.
                            if (!NetworkStatusChecker.checkNetworkAndNotify(activity)) {
                                // The service gets the sync parameters and the target file. On
                                // Android O and later it has to be started as a foreground
                                // service.
                                String syncParms = "&type=Genre&id=" + value;
                                Intent intent = new Intent();
                                intent.setClass(activity, LoginSyncService.class);
                                intent.putExtra("sync", syncParms);
                                intent.putExtra("file", cacheFilePath);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    activity.startForegroundService(intent);

                                } else {
                                    activity.startService(intent);
                                }

                                if (updateHandler != null) {
                                    updateHandler.removeCallbacksAndMessages(null);
                                }

                                // The poll below ends once AppSettings.updatingLabel holds
                                // anything other than "Updating".
                                AppSettings.updatingLabel = "Updating";

                                updateHandler = new Handler();

                                // poll until the sync service has written the file
                                updateHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {

                                        if (!AppSettings.updatingLabel.equals("Updating")) {

                                            if (updateHandler != null) {
                                                updateHandler.removeCallbacksAndMessages(null);
                                            }

                                            retryLoad();

                                        } else {
                                            // Checks every 200 ms until the label changes. onDestroy
                                            // removes these callbacks.
                                            updateHandler.postDelayed(this, 200);
                                        }
                                    }

                                }, 200);
                            }
                        }
                    }

                    break;
            }

        } catch (Exception e) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the genre level from AppSettings.artistJsonList. Each entry becomes a map with id,
     * name and an actions key made of the name plus a running index, and the SimpleAdapter binds
     * that key to the icon view. Genre 87 is held back and appended last, and on failure one error
     * row appears in the list_data layout.
     */
    private void showGenres() {

        try {
            String otherName = "";
            boolean hasOther = false;
            int j = 0;
            // The subtitle count is the raw list length, so it includes genre 87.
            int length = AppSettings.artistJsonList.length();
            String actionBarTitle = RadioListFragment3.totalLabel + length;
            RadioListFragment3.actionBar.setSubtitle(actionBarTitle);
            items = new ArrayList<HashMap<String, String>>();
            HashMap<String, String> otherMap = new HashMap<String, String>();
            JSONArray genreArray = new JsonArrayParser().parse(AppSettings.artistJsonList);

            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = (JSONObject) genreArray.get(i);
                String id = jsonObject.optString("gen_id");
                String name = jsonObject.optString("name").trim();

                // genre 87 is listed last as "other"
                if (id.equals("87")) {
                    otherMap.put("id", id);
                    otherName = name;
                    hasOther = true;

                } else {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", id);
                    map.put("name", name);
                    // Example: the third regular genre, named Rock, gets actions "Rock_2". j does
                    // not count genre 87, so the indexes stay consecutive.
                    map.put("actions", name + "_" + j);
                    items.add(map);
                    j++;
                }
            }

            if (hasOther) {
                otherMap.put("name", otherName);
                otherMap.put("actions", "other");
                items.add(otherMap);
            }

            SimpleAdapter adapter = new SimpleAdapter(activity,
                    items,
                    R.layout.list_item,
                    new String[]{"actions", "name"},
                    new int[]{R.id.img_icon, R.id.tv_item});

            listView.setAdapter(adapter);

            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view,
                                        int index, long l) {

                    RadioListFragment3.this.onGenreItemClick(adapterView, view, index, l);
                }

            });

        } catch (Exception e) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("name", getResources().getString(R.string.error));
            // items may already hold genre rows added before the failure, so the error row is
            // appended after them.
            items.add(map);

            SimpleAdapter adapter = new SimpleAdapter(activity,
                    items,
                    R.layout.list_data,
                    new String[]{"name"},
                    new int[]{R.id.tv_data});

            listView.setAdapter(adapter);

        } finally {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the entries of a "list" level from the cached or fetched JSON. "Error" or an empty
     * string hides the list. Otherwise each object becomes a map with id, name and, except for the
     * "top" entry, an actions key of name plus index; the loop stops at the first object with a
     * non-empty status field.
     */
    private void showRadioList(String json) {

        try {
            loadingLayout.setVisibility(View.GONE);

            if (json.equals("Error") || json.equals("")) {
                listView.setVisibility(View.GONE);
                return;
            }

            JSONArray array = new JSONArray(json);
            int length = array.length();
            // The subtitle uses the full array length, including any entries after a status
            // object.
            String actionBarTitle = RadioListFragment3.totalLabel + length;
            RadioListFragment3.actionBar.setSubtitle(actionBarTitle);
            items = new ArrayList<HashMap<String, String>>();

            for (int i = 0; i < length; i++) {
                JSONObject data = array.getJSONObject(i);

                if (!data.optString("status").equals("")) {
                    break;

                } else {
                    String id = data.optString("id", "");
                    String name = data.optString("name", "");
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("id", id);
                    map.put("name", name);

                    // The "top" entry gets no actions key, unlike the other entries.
                    if (!id.equals("top")) {
                        map.put("actions", name + "_" + i);
                    }

                    items.add(map);
                }
            }

            SimpleAdapter adapter = new SimpleAdapter(activity,
                    items,
                    R.layout.list_item,
                    new String[]{"actions", "name"},
                    new int[]{R.id.img_icon, R.id.tv_item});

            listView.setAdapter(adapter);

            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view,
                                        int index, long l) {

                    RadioListFragment3.this.onRadioItemClick(adapterView, view, index, l);
                }

            });

        } catch (Exception e) {
            listView.setVisibility(View.GONE);

        } finally {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * "genre" goes back to RadioBrowseFragment. "list" goes back to genres. Any other option goes
     * back to the list for value, except value "87", which came straight from the genre level. Any
     * failure falls back to showHomeFragment.
     */
    @Override
    public void handleBack() {

        try {
            Bundle bundle;
            Fragment fragment;

            // Stops a pending sync poll first, so retryLoad cannot run for the level being left.
            if (updateHandler != null) {
                updateHandler.removeCallbacksAndMessages(null);
            }

            transaction = getParentFragmentManager().beginTransaction();

            switch (option) {

                // The genre case commits its own transaction here, and the shared commit below
                // skips it.
                case "genre":
                    bundle = new Bundle();
                    RadioBrowseFragment radioBrowseFragment = new RadioBrowseFragment();
                    transaction.replace(R.id.fl, radioBrowseFragment);
                    transaction.remove(this);
                    transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;

                case "list":
                    bundle = new Bundle();
                    bundle.putString("option", "genre");
                    bundle.putString("path", getResources().getString(R.string.genre));
                    break;

                default:
                    bundle = new Bundle();

                    if (!value.equals("87")) {
                        // The genre's name, the path of the level this one was opened from.
                        String preValue = prePath;
                        bundle.putString("option", "list");
                        bundle.putString("path", preValue);
                        bundle.putString("value", value);

                    } else {
                        bundle.putString("option", "genre");
                        bundle.putString("path", getResources().getString(R.string.genre));
                    }
            }

            // Every other level is rebuilt from the bundle above as a new instance tagged "list".
            // Example: going back from a radio level with value 12 and pre_path Jazz opens a list
            // level titled Jazz for genre 12.
            if (!RadioListFragment3.option.equals("genre")) {
                fragment = new RadioListFragment3();
                fragment.setArguments(bundle);
                transaction.replace(R.id.fl, fragment, "list");
                transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);
                transaction.addToBackStack(null);
                transaction.commit();
            }

        } catch (Exception e) {
            activity.showHomeFragment();
        }
    }

    /**
     * Opens the next level for a tapped genre; if checkNetworkAndNotify returns true or the list
     * is empty, it shows an error toast instead. Genre 87 goes straight to a "radio" level with no
     * location id, so all of Genre_87.json is listed. Any other genre opens a "list" level whose
     * pre_path is this level's title.
     */
    private void onGenreItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        if (NetworkStatusChecker.checkNetworkAndNotify(this.activity)
                || items.size() <= 0) {

            Toast.makeText(this.activity,
                    this.activity.getResources().getString(R.string.error),
                    Toast.LENGTH_SHORT).show();

            return;
        }

        // Clearing the subtitle now keeps the old count from showing until the next level sets its
        // own.
        actionBar.setSubtitle(null);
        String tags;
        Fragment fragment;

        Bundle bundle = new Bundle();
        String value = items.get(position).get("id");
        String pathName = items.get(position).get("name");

        if (value == null) value = "";

        if (value.equals("87")) {
            tags = "radio";
            bundle.putString("option", "radio");
            bundle.putString("from", "genre");
            bundle.putString("path", pathName);
            bundle.putString("value", value);

            transaction = getParentFragmentManager().beginTransaction();
            fragment = new RadioListFragment3();

        } else {
            tags = "list";
            bundle.putString("option", "list");
            bundle.putString("from", "genre");
            bundle.putString("path", pathName);
            bundle.putString("value", value);
            bundle.putString("pre_path", path);

            transaction = getParentFragmentManager().beginTransaction();
            fragment = new RadioListFragment3();
        }

        fragment.setArguments(bundle);
        transaction.replace(R.id.fl, fragment, tags);
        // fragment open transition
        transaction.setTransition(4097);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Opens the "radio" level for a tapped list entry, passing the same genre value and using the
     * entry's id as the location filter. A "top" entry therefore yields the sorted first ten
     * stations of the genre. The current title becomes pre_path, so handleBack can return to this
     * level.
     */
    private void onRadioItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        if (NetworkStatusChecker.checkNetworkAndNotify(this.activity)
                || items.size() <= 0) {

            Toast.makeText(this.activity,
                    this.activity.getResources().getString(R.string.error),
                    Toast.LENGTH_SHORT).show();

            return;
        }

        Bundle bundle = new Bundle();
        String pathName = items.get(position).get("id");
        String name = items.get(position).get("name");

        bundle.putString("option", "radio");
        bundle.putString("from", "country");
        bundle.putString("path", name);
        // value is this level's genre id, not the entry's own id, which goes in "id".
        bundle.putString("value", value);
        bundle.putString("id", pathName);
        bundle.putString("pre_path", path);

        String tags = "list";
        transaction = getParentFragmentManager().beginTransaction();
        Fragment fragment = new RadioListFragment3();

        fragment.setArguments(bundle);
        transaction.replace(R.id.fl, fragment, tags);
        // fragment open transition
        transaction.setTransition(4097);
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
