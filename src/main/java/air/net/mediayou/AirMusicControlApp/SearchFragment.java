/*
 * Runs a radio station search against a remote service and lists the results, from which the user
 * can play a station or add it as a preset. It also submits station recommendations and shows a
 * small player with stop, mute and volume controls. The first search uses the query passed in the
 * fragment arguments. startSearch checks the query and stores it with the target URL in static
 * fields. SearchThread posts it, falls back to other hosts on failure, and hands the reply through
 * SearchResultHandler to showSearchResults, which builds maps for RadioAdapter. Player and preset
 * commands share the handler field and the actionEnabled flag, and poll AppSettings.isSessionReady
 * every 500 ms before sending and before reading AppSettings.serverResponse.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app2.AppSettings;

public class SearchFragment extends Fragment implements BackNavigable {
    /**
     * Reassigned by each polling chain in saveGlobeIr, sendVolumeCommand and startPolling, so
     * stopPolling removes callbacks only from the handler assigned last.
     */
    private Handler handler;
    /**
     * Created with the no-argument constructor, so it delivers on the looper of the thread that
     * builds the fragment; SearchThread reaches showSearchResults through it.
     */
    private Handler searchHandler = new SearchResultHandler(this);
    /**
     * Receives the single message that RecommendThread sends from its finally block, whether the
     * request worked or not.
     */
    private final Handler submitHandler = new SubmitHandler(this);
    private EditText searchEdit;
    private ImageView sendIcon;
    private ImageView resetIcon;
    private InputMethodManager inputMethodManager;
    private ScrollView messageScroll;
    private ListView resultList;
    private TextView messageText;
    private ListActivity activity;
    private LinearLayout loadLayout;
    private LinearLayout playerLayout;
    private ImageButton stopButton;
    private ImageButton muteButton;
    private ImageButton volumeButton;
    private ImageButton backPlayButton;
    private SeekBar volumeSeekBar;
    private TextView playBackgroundText;
    private View rootView;
    /**
     * Static, set in onCreate and read by showSearchResults to write the result total as the
     * subtitle; it stays null when the host has no support action bar.
     */
    private static androidx.appcompat.app.ActionBar actionBar;
    /**
     * Reset to "" in onCreate, so the initial query of a new instance is never refused as unchanged.
     */
    private static String lastQuery;
    /**
     * Static, so a retry thread reads the value the previous thread left: startSearch sets the
     * first host and SearchThread moves it along the fallback chain.
     */
    private static String searchUrl;
    /**
     * Taken from the "from" argument with "" as default, so handleBack can compare it without a
     * null check.
     */
    private static String sourceTag;
    /**
     * These four recommendation fields are filled by submitRecommend just before RecommendThread
     * starts, and the thread reads them from another thread.
     */
    private static String recommendStation;
    private static String recommendWebsite;
    private static String recommendUrl;
    private static String recommendNote;
    /**
     * Holds the text of the next recommendation toast; submitRecommend sets it and SubmitHandler
     * may overwrite it before showing it.
     */
    private static String toastMessage;
    /**
     * A setvol command with a "DDD" host placeholder, built by the mute touch handlers and the
     * seek bar and sent by sendVolumeCommand.
     */
    private static String volumeUrl;
    /**
     * Guards the player controls against overlapping commands: each handler clears it before it
     * starts work, and it is set again when a command completes or its setup throws.
     */
    private boolean actionEnabled;
    /**
     * False after onCreate; SearchThread sets it after the first failed retry, which changes where
     * the next retry goes.
     */
    private boolean useBackupServer;

    /**
     * Binds station maps (rad_id, rad_name, info, plus and the raw JSON under "data") to
     * item_radio rows. Each row opens the station through ListActivity.openRda with the raw JSON,
     * or offers play and add-preset in a dialog.
     */
    class RadioAdapter extends BaseAdapter {
        private Activity ctx;
        private LayoutInflater inflater;
        private ArrayList<HashMap<String, String>> data;
        private RadioLogoLoader imageLoader;
        private Bitmap placeholder;

        class ViewHolder {
            MarqueeText title;
            ImageView logo;
            ImageView topIcon;
            TextView locationText;
            TextView genreText;
            ImageView moreIcon;

            private ViewHolder() {
            }
        }

        /**
         * Also writes the list view into the fragment's resultList, which setItemImage searches by
         * tag. The placeholder bitmap is decoded once per adapter and shared by every row.
         */
        private RadioAdapter(Activity context, ListView listView, ArrayList<HashMap<String, String>> items) {
            ctx = context;
            inflater = LayoutInflater.from(context);
            resultList = listView;
            data = items;
            imageLoader = new RadioLogoLoader();
            placeholder = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.img_logo_s);
        }

        /**
         * Static bridge that forwards a long press to onItemLongPress on the given adapter.
         */
        public static boolean handleLongClick(RadioAdapter adapter, ViewHolder holder, String id, String stationName, String stationData, View view) {
            return adapter.onItemLongPress(holder, id, stationName, stationData, view);
        }

        public int getCount() {
            return data.size();
        }

        /**
         * Each row carries its own listeners, so lookup by position is not needed: items come back
         * as null and every id is 0.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reads the row's map on every bind. A null id or info becomes "", and a null plus becomes
         * "". The trimmed id gives the logo file name and the tag that later image delivery looks
         * for.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View currentView = convertView;
            String emptyValue;
            ViewHolder holder;
            int count = data.size();
            HashMap<String, String> map = data.get(position);
            String sid = map.get("rad_id");
            String title = map.get("rad_name");
            String areaId = map.get("loc_id");
            String info = map.get("info");
            String plus = map.get("plus");
            String dataJson = map.get("data");
            if (sid == null) {
                emptyValue = "";
            } else {
                emptyValue = sid;
            }
            final String radioId = emptyValue.trim();
            emptyValue = info == null ? "" : info;
            if (plus == null) {
                plus = "";
            }
            // For example, rad_id " 123 " is trimmed to "123", which gives the logo name
            // "123.png".
            String name = radioId + ".png";
            // Only a freshly inflated row gets a ViewHolder and the size overrides; recycled rows
            // keep the sizes they got when they were inflated.
            if (convertView == null) {
                currentView = inflater.inflate(R.layout.item_radio, parent, false);
                holder = new ViewHolder();
                holder.logo = currentView.findViewById(R.id.img_logo);
                holder.topIcon = currentView.findViewById(R.id.iv_top);
                holder.title = currentView.findViewById(R.id.mt_radio);
                holder.locationText = currentView.findViewById(R.id.tv_loc);
                holder.genreText = currentView.findViewById(R.id.tv_gen);
                holder.moreIcon = currentView.findViewById(R.id.iv_more);
                // AppSettings.serverHost chooses the text sizes. A value that no case matches
                // keeps the layout's sizes, and "1.19" sets only the two secondary lines.
                switch (AppSettings.serverHost) {
                    case "1.2":
                        holder.title.setTextSize(15f);
                        holder.locationText.setTextSize(12f);
                        holder.genreText.setTextSize(12f);
                        break;
                    case "1.3":
                        holder.title.setTextSize(13f);
                        holder.locationText.setTextSize(11f);
                        holder.genreText.setTextSize(11f);
                        break;
                    case "1.5":
                        holder.title.setTextSize(11f);
                        holder.locationText.setTextSize(10f);
                        holder.genreText.setTextSize(10f);
                        break;
                    case "1.15":
                        holder.title.setTextSize(14f);
                        holder.locationText.setTextSize(12f);
                        holder.genreText.setTextSize(12f);
                        break;
                    case "1.19":
                        holder.locationText.setTextSize(12f);
                        holder.genreText.setTextSize(12f);
                        break;
                    case "1.35":
                        holder.title.setTextSize(12f);
                        holder.locationText.setTextSize(11f);
                        holder.genreText.setTextSize(11f);
                        break;
                    case "1.40":
                    case "1.42":
                        holder.title.setTextSize(12f);
                        holder.locationText.setTextSize(10f);
                        holder.genreText.setTextSize(10f);
                        break;
                }
                // The top marker appears only when the list has more than ten stations, and then
                // only on positions 0 to 4. With 12 results, rows 0 to 4 show it and row 5 does
                // not.
                if (count > 10 && position < 5) {
                    holder.topIcon.setVisibility(View.VISIBLE);
                }
                currentView.setTag(holder);
            } else {
                // A recycled row may have shown the marker at its old position, so it is hidden
                // first and shown again only if this position qualifies.
                holder = (ViewHolder) convertView.getTag();
                holder.topIcon = convertView.findViewById(R.id.iv_top);
                holder.topIcon.setVisibility(View.GONE);
                if (count > 10 && position < 5) {
                    holder.topIcon.setVisibility(View.VISIBLE);
                }
            }
            final String radioName = title;
            final String playUrl = dataJson;
            // Listeners are set on every bind, so a recycled row acts on the station now at this
            // position and not on the one it showed before.
            holder.moreIcon.setOnClickListener(v -> onMoreClick(radioId, radioName, playUrl, v));
            // The tag moves with the recycled row, so a late image for a station no longer on
            // screen finds no view in setItemImage.
            holder.logo.setTag(radioId);
            currentView.setOnClickListener(v -> onItemClick(playUrl, v));
            currentView.setOnLongClickListener(new LongClickHandler(this, holder, radioId, radioName, playUrl));
            holder.title.setText(title);
            if (!emptyValue.equals("")) {
                holder.locationText.setText(emptyValue);
                holder.locationText.setVisibility(View.VISIBLE);
            } else {
                holder.locationText.setVisibility(View.GONE);
            }
            if (!plus.equals("")) {
                holder.genreText.setText(plus);
                holder.genreText.setVisibility(View.VISIBLE);
            } else {
                holder.genreText.setVisibility(View.GONE);
            }
            // A non-null return is shown at once; otherwise the placeholder is shown, and the
            // callback, if the loader calls it, passes the bitmap to setItemImage keyed by station
            // id.
            Bitmap cachedBitmap = imageLoader.load(name, (logoBitmap, loadedId) -> setItemImage(radioId, logoBitmap, loadedId), AppSettings.listOffset, AppSettings.listLimit);
            if (cachedBitmap != null) {
                holder.logo.setImageBitmap(cachedBitmap);
            } else {
                holder.logo.setImageBitmap(placeholder);
            }
            return currentView;
        }

        /**
         * Passes the station's raw JSON with an empty second argument, the same call the dialog's
         * play action makes.
         */
        private void onItemClick(String data, View view) {
            ((ListActivity) ctx).openRda(data, "");
        }

        /**
         * Returning true consumes the long press, so no click follows and the station is not
         * played directly.
         */
        private boolean onItemLongPress(ViewHolder holder, String id, String stationName, String stationData, View view) {
            holder.title.requestFocus();
            showActionDialog(id, stationName, stationData);
            return true;
        }

        private void onMoreClick(final String id, final String radioName, final String url, View view) {
            showActionDialog(id, radioName, url);
        }

        /**
         * The dialog is not cancelable, so only the close icon, play or add dismisses it. Play and
         * add each dismiss it after starting their action.
         */
        private void showActionDialog(final String id, final String radioName, final String url) {
            Dialog d = new Dialog(ctx, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            d.requestWindowFeature(1);
            View dialogView = View.inflate(ctx, R.layout.actions, null);
            TextView titleText = dialogView.findViewById(R.id.tv_act_title);
            TextView playButton = dialogView.findViewById(R.id.tv_act1);
            TextView addButton = dialogView.findViewById(R.id.tv_act2);
            ImageView closeIcon = dialogView.findViewById(R.id.iv_close);
            titleText.setText(radioName);
            addButton.setVisibility(View.VISIBLE);
            closeIcon.setOnClickListener(v -> dismissDialog(d, v));
            playButton.setText(R.string.play);
            playButton.setOnClickListener(v -> playStation(url, d, v));
            addButton.setText(R.string.preset_add);
            addButton.setOnClickListener(v -> addPreset(id, radioName, d, v));
            d.requestWindowFeature(1);
            d.setContentView(dialogView);
            d.setCancelable(false);
            d.show();
        }

        private static void dismissDialog(Dialog d, View view) {
            d.dismiss();
        }

        private void playStation(String url, Dialog d, View view) {
            ((ListActivity) ctx).openRda(url, "");
            d.dismiss();
        }

        private void addPreset(String presetId, String presetName, Dialog d, View view) {
            saveGlobeIr(presetId, presetName);
            d.dismiss();
        }

        /**
         * Waits until AppSettings.isSessionReady is true, checking after 100 ms and then every 500
         * ms, and hands the SaveGlobeIR URL to HttpRequest. It then polls every 500 ms again
         * before checkAddResult reads AppSettings.serverResponse. The name is URI-encoded, so
         * "Jazz FM" becomes "Jazz%20FM". Any exception while scheduling is dropped with no toast.
         */
        private void saveGlobeIr(final String presetId, final String presetName) {
            try {
                // Replacing the fragment's handler lets stopPolling cancel this chain; the inner
                // step replaces it again for the second wait.
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppSettings.isSessionReady) {
                            String apiUrl = "http://" + AppSettings.serverAddress + "/SaveGlobeIR?sid=" + presetId + "&name=" + android.net.Uri.encode(presetName) + "&pos=0";
                            new HttpRequest(apiUrl, 30000);
                            handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppSettings.isSessionReady) {
                                        checkAddResult();
                                    } else {
                                        handler.postDelayed(this, 500);
                                    }
                                }
                            }, 500);
                        } else {
                            handler.postDelayed(this, 500);
                        }
                    }
                }, 100);
            } catch (Exception e) {
            }
        }

        /**
         * Starts from the raw response text, and any text inside an rt or reson tag replaces it,
         * so the last such text wins. For example, <r><rt>EXIST</rt></r> leads to the preset_exist
         * toast. A parse exception gives add_fail from the catch, and the flag stops the finally
         * block from showing a second toast.
         */
        private void checkAddResult() {
            String resultTag = AppSettings.serverResponse;
            boolean parseFailed = false;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser pullParser = factory.newPullParser();
                pullParser.setInput(new StringReader(resultTag));
                int event = pullParser.getEventType();
                String currentTag = null;
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        currentTag = pullParser.getName();
                    } else if (event == XmlPullParser.END_TAG) {
                        currentTag = null;
                    } else if (event == XmlPullParser.TEXT && currentTag != null) {
                        // 65535 marks no match. The hash only narrows the tag name, and equals
                        // confirms it, since two names can share a hash.
                        char c = 65535;
                        switch (currentTag.hashCode()) {
                            case 3650:
                                if (currentTag.equals("rt")) {
                                    c = 0;
                                }
                                break;
                            case 108404351:
                                if (currentTag.equals("reson")) {
                                    c = 1;
                                }
                                break;
                        }
                        // the text of either tag becomes the result
                        switch (c) {
                            case 0:
                                if (pullParser.getText() != null) {
                                    resultTag = pullParser.getText();
                                    break;
                                }
                                break;
                            case 1:
                                if (pullParser.getText() != null) {
                                    resultTag = pullParser.getText();
                                    break;
                                }
                                break;
                        }
                    }
                    event = pullParser.next();
                }
            } catch (Exception e) {
                parseFailed = true;
                Toast.makeText(ctx, R.string.add_fail, Toast.LENGTH_SHORT).show();
            } finally {
                if (!parseFailed) {
                    Toast message;
                    // Only an exact "OK" or "EXIST" counts; any other text, including an unparsed
                    // raw response, shows add_fail.
                    switch (resultTag) {
                        case "OK":
                            message = Toast.makeText(ctx, R.string.preset_add, Toast.LENGTH_SHORT);
                            break;
                        case "EXIST":
                            message = Toast.makeText(ctx, R.string.preset_exist, Toast.LENGTH_SHORT);
                            break;
                        default:
                            message = Toast.makeText(ctx, R.string.add_fail, Toast.LENGTH_SHORT);
                            break;
                    }
                    message.show();
                }
            }
        }

        /**
         * Finds the row's logo by its station-id tag among the list's current child views. If the
         * row scrolled away or was recycled to another station, nothing matches and the bitmap is
         * dropped.
         */
        private void setItemImage(String itemId, Bitmap logoImage, String logoUrl) {
            ImageView logoView = resultList.findViewWithTag(itemId);
            if (logoView != null && logoImage != null) {
                logoView.setImageBitmap(logoImage);
            }
        }
    }

    /**
     * Holds the fragment weakly so a late reply does not keep a closed fragment. A null result, as
     * from a failed request, or any other result than the OK marker switches toastMessage to the
     * submit error.
     */
    private static class SubmitHandler extends Handler {
        private final WeakReference<SearchFragment> fragmentRef;

        SubmitHandler(SearchFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                String result = msg.getData().getString("result");
                // The reply counts as success only when it equals this exact marker string; a
                // missing result key, as when RecommendThread failed, also counts as an error.
                if (result == null || !result.equals("!{!{OK}!}!")) {
                    toastMessage = fragment.getResources().getString(R.string.error_submit);
                }
                // Duration 1 is Toast.LENGTH_LONG; on success the text is the one submitRecommend
                // stored before starting the thread.
                Toast.makeText(fragment.getActivity(), toastMessage, 1).show();
            }
        }
    }

    /**
     * Posts the four recommendation fields, the language and a fixed os value as a form body, with
     * each value URL-encoded in UTF-8, and keeps only the first response line. On any exception
     * the bundle has no result key, which SubmitHandler treats as failure.
     */
    private class RecommendThread extends Thread {
        public void run() {
            super.run();
            Bundle data = new Bundle();
            try {
                URL url = new URL("https://www.radio-service.example/embedded/Recommend.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.connect();
                conn.setConnectTimeout(3000);
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                // URLEncoder encodes a space as "+", so a station named "My Radio" is sent as
                // radio=My+Radio.
                dos.write(("os=" + URLEncoder.encode("N9XX_RDA", "UTF-8") + "&lan=" + URLEncoder.encode(AppSettings.langCode, "UTF-8") + "&radio=" + URLEncoder.encode(recommendStation, "UTF-8") + "&web=" + URLEncoder.encode(recommendWebsite, "UTF-8") + "&url=" + URLEncoder.encode(recommendUrl, "UTF-8") + "&info=" + URLEncoder.encode(recommendNote, "UTF-8")).getBytes());
                dos.flush();
                dos.close();
                InputStream response = conn.getInputStream();
                String line = new BufferedReader(new InputStreamReader(response)).readLine();
                data.putString("result", line);
            } catch (Exception e) {
            } finally {
                // Sent from finally, so SubmitHandler always answers the user, even when the
                // connection failed.
                Message message = new Message();
                message.setData(data);
                submitHandler.sendMessage(message);
            }
        }
    }

    /**
     * Uses a weak reference so a late reply does not keep a closed fragment. A bundle without a
     * result key gives "", which showSearchResults shows as an error.
     */
    private static class SearchResultHandler extends Handler {
        private WeakReference<SearchFragment> fragmentRef;

        SearchResultHandler(SearchFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SearchFragment fragment = fragmentRef.get();
            if (fragment != null) {
                Bundle data = msg.getData();
                if (data != null) {
                    fragment.showSearchResults(data.getString("result", ""));
                }
            }
        }
    }

    /**
     * Posts the language, a fixed os value, AppSettings.trackUri as version and the URL-encoded
     * lastQuery to searchUrl, with 6-second connect and read timeouts. Response lines are joined
     * without separators into one string for the JSON parser.
     */
    private class SearchThread extends Thread {
        public void run() {
            super.run();
            Bundle data = new Bundle();
            Message message;
            // on failure the search is retried on the next server, until the backup server fails too
            boolean shouldRetry = true;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(searchUrl).openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                conn.connect();
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                dos.write(("lan=" + AppSettings.langCode + "&os=N9XX_RDA&version=" + AppSettings.trackUri + "&kw=" + URLEncoder.encode(lastQuery, "UTF-8")).getBytes());
                dos.flush();
                dos.close();
                InputStream response = conn.getInputStream();
                BufferedReader bis = new BufferedReader(new InputStreamReader(response));
                StringBuilder sb = new StringBuilder();
                while (true) {
                    String string = bis.readLine();
                    if (string != null) {
                        sb.append(string);
                    } else {
                        data.putString("result", sb.toString());
                        shouldRetry = false;
                        break;
                    }
                }
            } catch (Exception e) {
                // Only a failure on the backup host ends the chain with "Error"; a failure on any
                // other host leaves shouldRetry true.
                if (searchUrl.contains("http://backup2.radio-service.example")) {
                    data.putString("result", "Error");
                    shouldRetry = false;
                }
            } finally {
                // Trace of a fresh fragment: the update host fails, so searchUrl becomes the data2
                // host and a new thread starts; that one fails, and since the flag is now set,
                // searchUrl becomes the backup host; if the backup also fails, "Error" is posted.
                if (shouldRetry) {
                    searchUrl = "http://data2.search-host.example/embedded/SearchGZ_App.php";
                    if (useBackupServer) {
                        searchUrl = "http://backup2.radio-service.example/embedded/SearchGZ_App.php";
                    }
                    new SearchThread().start();
                    // The flag is reset only in onCreate. Once it is set, later searches that fail on
                    // the update host skip data2 and go straight to the backup host.
                    useBackupServer = true;
                }
            }
            // Only the thread that ends the chain posts a message, so showSearchResults runs once
            // for each search.
            if (!shouldRetry) {
                message = new Message();
                message.setData(data);
                searchHandler.sendMessage(message);
            }
        }
    }

    /**
     * Clearing the text fires afterTextChanged, which hides the send and reset icons.
     */
    private void onResetClick(View view) {
        searchEdit.setText("");
        searchEdit.clearFocus();
    }

    /**
     * Flag 1 asks for the keyboard implicitly; the field's focus is cleared first.
     */
    private void onSearchFieldClick(View view) {
        searchEdit.clearFocus();
        inputMethodManager.showSoftInput(searchEdit, 1);
    }

    private void onSendClick(View view) {
        startSearch();
    }

    /**
     * Only editor action ids 3 and 4 start a search. Any other id returns false so the default
     * handling runs.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId != 3 && actionId != 4) {
            return false;
        }
        startSearch();
        return true;
    }

    /**
     * stopPolling(true) clears AppSettings.isSearching and pending callbacks before startPolling
     * issues the stop. actionEnabled comes back when startPolling finishes or fails.
     */
    private void onStopClick(View view) {
        if (actionEnabled) {
            actionEnabled = false;
            stopPolling(true);
            startPolling();
        }
    }

    /**
     * Nothing on this path sets actionEnabled back; a later showPlayer call or a completed command
     * does.
     */
    private void onPlayerClick(View view) {
        if (actionEnabled) {
            actionEnabled = false;
            stopPolling(false);
            activity.openRda(AppSettings.pinLabel, "BPM");
        }
    }

    private void onBackPlayClick(View view) {
        if (actionEnabled) {
            actionEnabled = false;
            stopPolling(false);
            activity.openRda(AppSettings.pinLabel, "BPM");
        }
    }

    private boolean onMuteTouch(View view, MotionEvent event) {
        if (event.getAction() == 0) {
            if (actionEnabled) {
                stopPolling(true);
            }
            return true;
        }
        if (event.getAction() == 1 && actionEnabled) {
            actionEnabled = false;
            muteButton.setVisibility(View.GONE);
            volumeButton.setVisibility(View.VISIBLE);
            volumeUrl = "http://DDD/setvol?vol=" + AppSettings.shuffleMode + "&mute=0";
            sendVolumeCommand();
        }
        return true;
    }

    /**
     * Mirror of onMuteTouch: on release it shows the mute button and sends mute=1 at the stored
     * volume.
     */
    private boolean onUnmuteTouch(View view, MotionEvent event) {
        if (event.getAction() == 0) {
            if (actionEnabled) {
                stopPolling(true);
            }
            return true;
        }
        if (event.getAction() == 1 && actionEnabled) {
            actionEnabled = false;
            muteButton.setVisibility(View.VISIBLE);
            volumeButton.setVisibility(View.GONE);
            volumeUrl = "http://DDD/setvol?vol=" + AppSettings.shuffleMode + "&mute=1";
            sendVolumeCommand();
        }
        return true;
    }

    @Override
    public void handleBack() {
        // A non-empty sourceTag replaces this screen with RadioBrowseFragment once and clears the tag,
        // so the next back press uses goHome.
        if (!sourceTag.equals("")) {
            sourceTag = "";
            FragmentTransaction fm = getParentFragmentManager().beginTransaction();
            fm.addToBackStack(null);
            fm.replace(R.id.fl, new RadioBrowseFragment());
            fm.commit();
            return;
        }
        activity.goHome();
    }

    /**
     * Shows the player strip and wires its controls. AppSettings.scanProgress 1 leaves the mute
     * button showing; any other value leaves the volume button. The seek bar range and position
     * come from AppSettings.volumeLevel and shuffleMode. An exception partway leaves the controls
     * partly wired.
     */
    public void showPlayer() {
        try {
            stopButton.setVisibility(View.VISIBLE);
            playerLayout.setVisibility(View.VISIBLE);
            actionEnabled = true;
            // Tapping the strip and the back-play button open the player only when
            // AppSettings.currentAlbum is "Y".
            if (AppSettings.currentAlbum.equals("Y")) {
                playerLayout.setOnClickListener(v -> onPlayerClick(v));
                backPlayButton.setVisibility(View.VISIBLE);
                backPlayButton.setOnClickListener(v -> onBackPlayClick(v));
            }
            stopButton.setOnClickListener(v -> onStopClick(v));
            if (AppSettings.scanProgress == 1) {
                volumeButton.setVisibility(View.GONE);
            } else {
                muteButton.setVisibility(View.GONE);
            }
            muteButton.setOnTouchListener((v, event) -> onMuteTouch(v, event));
            volumeButton.setOnTouchListener((v, event) -> onUnmuteTouch(v, event));
            volumeSeekBar.setMax(AppSettings.volumeLevel);
            volumeSeekBar.setProgress(AppSettings.shuffleMode);
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    String muteFlag;
                    if (seekBar.getProgress() == 0) {
                        muteButton.setVisibility(View.VISIBLE);
                        volumeButton.setVisibility(View.GONE);
                        muteFlag = "1";
                    } else {
                        muteButton.setVisibility(View.GONE);
                        volumeButton.setVisibility(View.VISIBLE);
                        muteFlag = "0";
                    }
                    volumeUrl = "http://DDD/setvol?vol=" + progress + "&mute=" + muteFlag;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Pending polls are halted while the user drags, so no earlier chain runs
                    // alongside the coming command.
                    if (actionEnabled) {
                        stopPolling(true);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (actionEnabled) {
                        actionEnabled = false;
                        sendVolumeCommand();
                    }
                }
            });
            playBackgroundText.setText(AppSettings.yearFilter);
            playBackgroundText.setSingleLine(true);
            playBackgroundText.setSelected(true);
            playBackgroundText.setFocusable(true);
        } catch (Exception e) {
        }
    }

    /**
     * With no command or no server address it only sets actionEnabled again. Otherwise it waits
     * until the session is ready, sends the command with the placeholder replaced, then waits
     * until the session is ready and AppSettings.serverResponse is non-empty before
     * applyVolumeXml. Both waits repeat every 500 ms until they succeed or stopPolling clears
     * them.
     */
    private void sendVolumeCommand() {
        try {
            if (volumeUrl == null || AppSettings.serverAddress == null) {
                actionEnabled = true;
                return;
            }
            stopPolling(true);
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        // "DDD" in the command stands for the device address
                        String apiUrl = volumeUrl.replace("DDD", AppSettings.serverAddress);
                        new HttpRequest(apiUrl, 5000);
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady && !AppSettings.serverResponse.equals("")) {
                                    actionEnabled = true;
                                    applyVolumeXml();
                                } else {
                                    handler.postDelayed(this, 500);
                                }
                            }
                        }, 500);
                    } else {
                        handler.postDelayed(this, 500);
                    }
                }
            }, 500);
        } catch (Exception e) {
            actionEnabled = true;
        }
    }

    /**
     * The null token removes every callback and message posted to the current handler. disconnect
     * also clears AppSettings.isSearching, and the strip hides whenever AppSettings.artworkUrl is
     * "N".
     */
    private void stopPolling(boolean disconnect) {
        try {
            if (disconnect) {
                AppSettings.isSearching = false;
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (AppSettings.artworkUrl.equals("N")) {
                playerLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * After two waits for a ready session it hides the player and loading view, marks artworkUrl
     * "N" and re-enables the controls.
     */
    private void startPolling() {
        try {
            // The loading view and the stop label stay up until the second wait finishes or
            // scheduling throws.
            loadLayout.setVisibility(View.VISIBLE);
            playBackgroundText.setText(R.string.stop);
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        // Created only once the session is ready; the second wait then confirms
                        // readiness before the player is hidden.
                        new StopRequestScheduler();
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    actionEnabled = true;
                                    playerLayout.setVisibility(View.GONE);
                                    loadLayout.setVisibility(View.GONE);
                                    AppSettings.artworkUrl = "N";
                                } else {
                                    handler.postDelayed(this, 500);
                                }
                            }
                        }, 500);
                    } else {
                        handler.postDelayed(this, 500);
                    }
                }
            }, 500);
        } catch (Exception e) {
            loadLayout.setVisibility(View.GONE);
            actionEnabled = true;
        }
    }

    /**
     * Trims the query, writes the trimmed text back and lowercases it for the checks. It rejects
     * an empty query, a single keyword such as "FM" (lowercased to "fm") and the two blocked
     * forms, and refuses a repeat of lastQuery. For example, " Jazz " shows "Jazz" and sends
     * "jazz"; searching "JAZZ" next gives no_change. The lowercased text is what the server
     * receives.
     */
    private void startSearch() {
        String query = searchEdit.getText().toString().trim();
        searchEdit.setText(query);
        query = query.toLowerCase();
        Set<String> lowEndKeywords = new HashSet<>();
        lowEndKeywords.add(".");
        lowEndKeywords.add(",");
        lowEndKeywords.add("am");
        lowEndKeywords.add("fm");
        lowEndKeywords.add("radio");
        Set<String> preventKeywords = new HashSet<>();
        preventKeywords.add("..");
        preventKeywords.add("''");
        boolean lowEndDevice = false;
        // Same result as lowEndKeywords.contains(query): the loop stops at the first equal
        // keyword.
        Iterator it = lowEndKeywords.iterator();
        while (it.hasNext()) {
            if (((String) it.next()).equals(query)) {
                lowEndDevice = true;
                break;
            }
        }
        if (preventKeywords.contains(query) || lowEndDevice || query.equals("")) {
            Toast.makeText(activity, R.string.search_radio, Toast.LENGTH_SHORT).show();
        } else if (query.equals(lastQuery)) {
            Toast.makeText(activity, R.string.no_change, Toast.LENGTH_SHORT).show();
        } else {
            resultList.setVisibility(View.GONE);
            messageScroll.setVisibility(View.GONE);
            loadLayout.setVisibility(View.VISIBLE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
            }
            // Every new search starts the fallback chain again at the update host.
            searchUrl = "http://update.search-host.example/embedded/SearchGZ_App.php";
            lastQuery = query;
            new SearchThread().start();
        }
    }

    /**
     * Copies the vol and mute tag texts from AppSettings.serverResponse into
     * AppSettings.shuffleMode and scanProgress. <r><vol>12</vol><mute>0</mute></r> gives
     * shuffleMode 12 and scanProgress 0. Non-numeric text makes parseInt throw, which ends
     * parsing; values read before that stay, and finally still sets actionEnabled again.
     */
    private void applyVolumeXml() {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser pullParser = factory.newPullParser();
            pullParser.setInput(new StringReader(AppSettings.serverResponse));
            int event = pullParser.getEventType();
            String currentTag = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    currentTag = pullParser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    currentTag = null;
                } else if (event == XmlPullParser.TEXT && currentTag != null) {
                    // 65535 marks no match; the hash case is confirmed with equals before a tag is
                    // acted on.
                    char c = 65535;
                    switch (currentTag.hashCode()) {
                        case 116947:
                            if (currentTag.equals("vol")) {
                                c = 0;
                                break;
                            }
                            break;
                        case 3363353:
                            if (currentTag.equals("mute")) {
                                c = 1;
                                break;
                            }
                            break;
                    }
                    switch (c) {
                        case 0:
                            if (pullParser.getText() != null) {
                                AppSettings.shuffleMode = Integer.parseInt(pullParser.getText());
                                break;
                            }
                            break;
                        case 1:
                            if (pullParser.getText() != null) {
                                AppSettings.scanProgress = Integer.parseInt(pullParser.getText());
                                break;
                            }
                            break;
                    }
                }
                event = pullParser.next();
            }
            if (AppSettings.multiRoomIps.size() > 0) {
                // volumeUrl still holds the "DDD" placeholder here, because replace in
                // sendVolumeCommand returned a new string. This runs only when
                // AppSettings.multiRoomIps has entries.
                new RemoteCommandSender("vol", volumeUrl);
            }
        } catch (Exception e) {
        } finally {
            actionEnabled = true;
        }
    }

    /**
     * An "Error" or empty reply shows the error message. Otherwise the reply is parsed as a JSON
     * array, and each entry becomes a map for RadioAdapter. Text that is not a JSON array goes to
     * the catch, which shows the empty message without touching the subtitle. On success counter
     * equals the number of rows listed, so three stations give the total text followed by " : 3".
     */
    private void showSearchResults(String html) {
        int counter = 0;
        try {
            searchEdit.clearFocus();
            if (html.equals("Error") || html.equals("")) {
                messageText.setText(R.string.error);
                messageScroll.setVisibility(View.VISIBLE);
                resultList.setVisibility(View.GONE);
                loadLayout.setVisibility(View.GONE);
            } else {
                JSONArray jArray = new JSONArray(html);
                counter = jArray.length();
                ArrayList<HashMap<String, String>> itemList = new ArrayList<>();
                int i = 0;
                while (i < counter) {
                    JSONObject json_data = jArray.getJSONObject(i);
                    // an entry with a status ends the list and clears the total
                    if (!json_data.optString("status").equals("")) {
                        counter = 0;
                        break;
                    }
                    String sid = json_data.optString("rad_id", "");
                    String name = json_data.optString("rad_name", "");
                    // locate is stored as "info" and gen_list as "plus", which getView puts into
                    // locationText and genreText.
                    String info = json_data.optString("locate", "");
                    String plus = json_data.optString("gen_list", "");
                    String areaId = json_data.optString("loc_id", "");
                    HashMap<String, String> item = new HashMap<>();
                    item.put("rad_id", sid);
                    item.put("rad_name", name);
                    item.put("loc_id", areaId);
                    item.put("info", info);
                    item.put("plus", plus);
                    // The whole entry is kept as JSON text, and this is what openRda receives when
                    // the station is played.
                    item.put("data", json_data.toString());
                    itemList.add(item);
                    i++;
                }
                // An array with no entries, or one whose first entry has a status, shows the empty
                // message instead of a list.
                if (itemList.size() > 0) {
                    resultList.setAdapter(new RadioAdapter(activity, resultList, itemList));
                    resultList.setVisibility(View.VISIBLE);
                    messageScroll.setVisibility(View.GONE);
                } else {
                    messageText.setText(R.string.empty);
                    messageScroll.setVisibility(View.VISIBLE);
                    resultList.setVisibility(View.GONE);
                }
                loadLayout.setVisibility(View.GONE);
            }
            String addMsg = "";
            // Only a count of exactly 500 adds the symbol_greater_equal text, padded with spaces,
            // before the number.
            if (counter == 500) {
                addMsg = " " + getResources().getString(R.string.symbol_greater_equal) + " ";
            }
            StringBuilder sb2 = new StringBuilder();
            sb2.append(getResources().getString(R.string.total));
            sb2.append(" : ");
            sb2.append(addMsg);
            sb2.append(counter);
            String title = sb2.toString();
            if (actionBar != null) {
                actionBar.setSubtitle(title);
            }
        } catch (Exception e) {
            messageText.setText(R.string.empty);
            messageScroll.setVisibility(View.VISIBLE);
            resultList.setVisibility(View.GONE);
            loadLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Without arguments it returns home. Otherwise it takes the initial query from "key" and
     * sourceTag from "from", binds the views and starts the first search. loadLayout and the
     * player views must be bound before showPlayer and startSearch run, since both use them. Any
     * exception stops setup without a message.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle bd = getArguments();
            if (bd == null) {
                activity.goHome();
            } else {
                String query = bd.getString("key");
                sourceTag = bd.getString("from", "");
                messageScroll = rootView.findViewById(R.id.sv_msg);
                resultList = rootView.findViewById(R.id.lv);
                messageText = rootView.findViewById(R.id.tv_msg);
                searchEdit = rootView.findViewById(R.id.et_search);
                sendIcon = rootView.findViewById(R.id.iv_send);
                resetIcon = rootView.findViewById(R.id.iv_reset);
                searchEdit.requestFocus();
                inputMethodManager.showSoftInput(searchEdit, 1);
                searchEdit.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
                searchEdit.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    public void afterTextChanged(Editable editable) {
                        if (editable.length() > 0) {
                            sendIcon.setVisibility(View.VISIBLE);
                            resetIcon.setVisibility(View.VISIBLE);
                            return;
                        }
                        sendIcon.setVisibility(View.GONE);
                        resetIcon.setVisibility(View.GONE);
                    }
                });
                searchEdit.setOnClickListener(v -> onSearchFieldClick(v));
                sendIcon.setOnClickListener(v -> onSendClick(v));
                resetIcon.setOnClickListener(v -> onResetClick(v));
                rootView.findViewById(R.id.ll_recommend).setOnClickListener(v -> showRecommendDialog(v));
                // Setting the text fires afterTextChanged, so the send and reset icons match the
                // initial query.
                searchEdit.setText(query);
                loadLayout = rootView.findViewById(R.id.ll_load);
                playerLayout = rootView.findViewById(R.id.ll_player);
                stopButton = rootView.findViewById(R.id.ib_stop);
                muteButton = rootView.findViewById(R.id.ib_mute);
                volumeButton = rootView.findViewById(R.id.ib_volume);
                volumeSeekBar = rootView.findViewById(R.id.sb);
                playBackgroundText = rootView.findViewById(R.id.tv_play_background);
                playBackgroundText.setSelected(true);
                backPlayButton = rootView.findViewById(R.id.ib_back_play);
                playerLayout.setVisibility(View.GONE);
                // The player strip is shown on entry only when AppSettings.artworkUrl and
                // lastCommand are both "Y".
                if (AppSettings.artworkUrl.equals("Y") && AppSettings.lastCommand.equals("Y")) {
                    showPlayer();
                }
                startSearch();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The dialog is not cancelable and uses a transparent window background, so only the close
     * icon or a successful submit removes it.
     */
    private void showRecommendDialog(View view) {
        View recommendView = View.inflate(getActivity(), R.layout.recommend, null);
        ImageView closeIcon = recommendView.findViewById(R.id.iv_close);
        EditText stationEdit = recommendView.findViewById(R.id.edit_station);
        EditText websiteEdit = recommendView.findViewById(R.id.edit_website);
        EditText urlEdit = recommendView.findViewById(R.id.edit_url);
        EditText noteEdit = recommendView.findViewById(R.id.edit_note);
        TextView submitButton = recommendView.findViewById(R.id.tv_submit);
        final Dialog d = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        d.requestWindowFeature(1);
        d.setContentView(recommendView);
        if (d.getWindow() != null) {
            d.getWindow().setBackgroundDrawableResource(R.color.transparent);
        }
        closeIcon.setOnClickListener(v -> dismissRecommendDialog(d, v));
        submitButton.setOnClickListener(v -> submitRecommend(stationEdit, websiteEdit, urlEdit, noteEdit, d, v));
        d.setCancelable(false);
        d.show();
    }

    /**
     * Hides the keyboard through the search field's window token before the dialog goes.
     */
    private void dismissRecommendDialog(Dialog d, View view) {
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
        d.dismiss();
    }

    private void submitRecommend(EditText stationEdit, EditText websiteEdit, EditText urlEdit, EditText noteEdit, Dialog d, View view) {
        try {
            recommendStation = stationEdit.getText().toString();
            recommendWebsite = websiteEdit.getText().toString();
            recommendUrl = urlEdit.getText().toString();
            recommendNote = noteEdit.getText().toString();
            String hint = getResources().getString(R.string.pls_enter_column);
            String message;
            if (recommendStation.length() == 0) {
                stationEdit.requestFocus();
                message = hint.replace("*", getResources().getString(R.string.station));
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(getActivity(), message, 0).show();
            } else if (recommendWebsite.length() < 10) {
                websiteEdit.requestFocus();
                message = hint.replace("*", getResources().getString(R.string.website));
                Toast.makeText(getActivity(), message, 0).show();
            } else if (recommendUrl.length() <= 0 || ((recommendUrl.contains("http://") || recommendUrl.contains("mms://") || recommendUrl.contains("rtsp://")) && recommendUrl.length() >= 10)) {
                new RecommendThread().start();
                Toast.makeText(getActivity(), R.string.pls_wait, Toast.LENGTH_LONG).show();
                // Set before the reply arrives; SubmitHandler replaces it for a missing reply or
                // any reply other than the OK marker.
                toastMessage = getResources().getString(R.string.rc_submit) + " :)";
                d.dismiss();
            } else {
                urlEdit.requestFocus();
                toastMessage = getResources().getString(R.string.incorrect_url) + "\n(http://, mms://, rtsp://)";
                Toast.makeText(getActivity(), toastMessage, 0).show();
            }
        } catch (Exception e) {
            // Any exception closes the dialog and shows a generic error, and no request is sent.
            d.dismiss();
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores the host as ListActivity, sets up the action bar title and up arrow, and gets the
     * input method service. If the cast throws, the catch leaves activity null. It also resets
     * lastQuery and useBackupServer for this instance.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        try {
            activity = (ListActivity) getActivity();
            if (activity != null) {
                actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(true);
                    actionBar.setTitle(R.string.search);
                }
                inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
            }
            lastQuery = "";
            useBackupServer = false;
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the inflated view in rootView, because onActivityCreated finds every child view
     * through it.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.search, container, false);
        return rootView;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The up arrow goes through handleBack, but the call still falls through to the superclass and
     * returns its result.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            handleBack();
        }
        return super.onOptionsItemSelected(item);
    }
}
