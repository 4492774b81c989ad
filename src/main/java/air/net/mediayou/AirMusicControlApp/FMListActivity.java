/*
 * Shows a list of FM frequencies fetched from a device over HTTP, or a submenu list when started
 * with "from" set to "SF" and a non-empty AppSettings.helpText. Each network step follows one
 * pattern: post a delayed runnable that waits for AppSettings.isSessionReady, fire an HttpRequest,
 * then post another runnable that waits again and parses AppSettings.serverResponse with an
 * XmlPullParser. The static listReady flag is cleared before a navigation request and set again
 * once a list is shown, so repeated presses are ignored meanwhile. The static leaving flag is read
 * in onStop to decide AppSettings.isAutoPlay. Screens are switched by filling the static
 * pendingExtras bundle before openFMActivity, and a draggable record button polls
 * AppSettings.recordStatus every second when connectionRetries is 1.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app2.AppSettings;

public class FMListActivity extends AppCompatActivity {

    /**
     * Extras handed to FMActivity by openFMActivity; every caller builds a fresh bundle just
     * before that call.
     */
    private static Bundle pendingExtras;
    /**
     * Static, so it outlives a single instance; onCreate resets it to false and the parse and show
     * methods set it true once a list is on screen.
     */
    private static boolean listReady;
    /**
     * True once this screen starts its own navigation or exit; onStop stores its negation in
     * AppSettings.isAutoPlay, which onDestroy then reads.
     */
    private static boolean leaving;
    /**
     * Replaced by each network step; PresetDeleteTask and PresetResultChecker reuse it to repost
     * themselves, so it is not private.
     */
    Handler handler;
    private Activity context;
    private TextView emptyView;
    private LinearLayout loadingView;
    private Dialog actionDialog;
    private ListView listView;
    private String from;
    /**
     * Carries only the record polling loop, so cancelPolling can clear it without touching the
     * network callbacks posted on handler.
     */
    private Handler pollHandler;
    /**
     * Tick counter for the blinking record icon, reset by each startRecordPolling.
     */
    private int blinkCount;
    private FloatingActionButton recordButton;

    /**
     * The device numbers presets from 1, so list row 0 is sent as item 1; the action dialog is
     * closed in finally even when scheduling throws.
     */
    private void removePreset(final int position, View view) {
        try {
            loadingView.setVisibility(View.VISIBLE);
            schedulePresetDelete(position + 1);
        } catch (Exception ignored) {
        } finally {
            actionDialog.dismiss();
        }
    }

    /**
     * Builds a non-cancelable dialog with Play and Remove actions for one preset; it is kept in
     * actionDialog so playPreset, removePreset and the close icon can all dismiss it.
     */
    private void showActionDialog(final String freq, final int position, View clickedView) {
        try {
            View dialogView = View.inflate(context, R.layout.actions, null);
            ((TextView) dialogView.findViewById(R.id.tv_act_title)).setText(freq);
            TextView btnPlay = (TextView) dialogView.findViewById(R.id.tv_act1);
            TextView btnRemove = (TextView) dialogView.findViewById(R.id.tv_act2);
            btnRemove.setVisibility(View.VISIBLE);
            ImageView btnClose = (ImageView) dialogView.findViewById(R.id.iv_close);
            actionDialog = new Dialog(context, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            btnClose.setOnClickListener(this::dismissActionDialog);
            btnPlay.setText(R.string.play);
            btnPlay.setOnClickListener(v -> playPreset(position, freq, v));
            btnRemove.setText(R.string.preset_remove);
            btnRemove.setOnClickListener(v -> removePreset(position, v));
            actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            actionDialog.setContentView(dialogView);
            // Back and outside touches do not close it; only the close icon or one of the two
            // actions does.
            actionDialog.setCancelable(false);
            actionDialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * SimpleAdapter view binder: returning true for the iv_more ImageView tells the adapter the
     * binding is handled, while false leaves the name TextView to default text binding. An empty
     * "item" hides the action icon; otherwise the row index is read from the suffix. Example:
     * "emptyfile_4" gives position 4, whose status is "emptyfile", so no icon or listener is set.
     */
    private boolean bindItemView(ArrayList list, View view, Object data, String binderContext) {
        if ((view instanceof ImageView) && (data instanceof String)) {
            ImageView ivMore = (ImageView) view;
            if (data.equals("")) {
                ivMore.setVisibility(View.GONE);
            } else {
                // The "item" value has the form "<status>_<index>"
                int position = Integer.parseInt(binderContext.split("_")[1]);
                // The dialog title is the display name, such as "(1) 98.5", not the bare
                // frequency.
                final String freq = String.valueOf(((HashMap) list.get(position)).get("name"));
                String status = String.valueOf(((HashMap) list.get(position)).get("status"));
                final String item = String.valueOf(((HashMap) list.get(position)).get("item"));
                // Rows with status "emptyfile" keep their default icon visibility and get no click
                // listener.
                if (!status.equals("emptyfile")) {
                    ivMore.setImageResource(R.drawable.btn_action);
                    ivMore.setVisibility(View.VISIBLE);
                    ivMore.setOnClickListener(v -> showActionDialog(freq, position, v));
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Whether a tap plays depends on AppSettings.retryCount: with 0 the row's freq must differ
     * from the "empty" string resource, with 1 its status must not be "emptyfile", and any other
     * value ignores the tap. The 1-based position and frequency go to FMActivity with "from" set
     * to "fav", the same extras playPreset builds.
     */
    private void onFavItemClick(ArrayList list, AdapterView parent, View view, int position, long id) {
        String freq = String.valueOf(((HashMap) list.get(position)).get("freq"));
        String status = String.valueOf(((HashMap) list.get(position)).get("status"));
        if ((AppSettings.retryCount == 0 && !freq.equals(getResources().getString(R.string.empty))) ||
                (AppSettings.retryCount == 1 && !status.equals("emptyfile"))) {
            int pos = position + 1;
            pendingExtras = new Bundle();
            pendingExtras.putString("from", "fav");
            pendingExtras.putString("pos", String.valueOf(pos));
            pendingExtras.putString("freq", freq);
            openFMActivity();
        }
    }

    /**
     * Opens the tapped submenu entry by id; openIrActivity itself ignores the tap unless listReady
     * is set, and any lookup error is swallowed.
     */
    private void onSfItemClick(ArrayList list, AdapterView parent, View view, int position, long id) {
        try {
            String itemId = String.valueOf(((HashMap) list.get(position)).get("id"));
            String name = String.valueOf(((HashMap) list.get(position)).get("name"));
            openIrActivity(itemId, name);
        } catch (Exception ignored) {
        }
    }

    /**
     * leaving is set before finish so onStop does not turn auto play on, and polling stops so the
     * loop no longer updates the record button after the screen goes.
     */
    private void openMainActivity() {
        leaving = true;
        cancelPolling();
        Intent i = new Intent();
        i.setClass(this, MainActivity.class);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * Runs after the "/back" reply. An "INVALID_CMD" reply goes to goToChild, which only proceeds
     * when listReady is true, so the flag is set first; any other reply opens FMActivity.
     */
    private void returnToFavList() {
        if (AppSettings.serverResponse.contains("INVALID_CMD")) {
            listReady = true;
            goToChild();
        } else {
            pendingExtras = new Bundle();
            pendingExtras.putString("from ", "list");
            openFMActivity();
        }
    }

    /**
     * Both the back key and the toolbar up button land here. listReady is cleared first so further
     * presses are ignored until the next screen or list appears; in submenu mode the device is
     * first told to go back, otherwise FMActivity opens at once. An exception restores listReady
     * so back works again.
     */
    public void handleBack() {
        try {
            if (listReady) {
                listReady = false;
                loadingView.setVisibility(View.VISIBLE);
                if (from.equals("SF") && !AppSettings.helpText.equals("")) {
                    requestBackFromSf();
                } else {
                    pendingExtras = new Bundle();
                    pendingExtras.putString("from ", "list");
                    openFMActivity();
                }
            }
        } catch (Exception ignored) {
            listReady = true;
        }
    }

    /**
     * Callers must fill pendingExtras first, since it is passed to the intent as is; leaving and
     * cancelPolling follow the same order as in openMainActivity.
     */
    public void openFMActivity() {
        loadingView.setVisibility(View.VISIBLE);
        leaving = true;
        cancelPolling();
        Intent i = new Intent();
        i.setClass(context, FMActivity.class);
        i.putExtras(pendingExtras);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    /**
     * position is 1-based, and only 1..presetCount counts. The 0 passed when scheduling fails
     * therefore never clears the cache. The list is reloaded from the device whatever the result.
     */
    public void checkPresetResult(int position) {
        String responseTag = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(AppSettings.serverResponse));
            // responseTag holds the most recent start tag name, so only text read while it is
            // "result" is compared with "OK".
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    responseTag = parser.getName();
                } else if (event == XmlPullParser.TEXT && responseTag != null && responseTag.equals("result")) {
                    String text = parser.getText();
                    if (text != null && text.equals("OK") && position > 0 && position < AppSettings.presetCount + 1) {
                        // An OK for a preset in range drops the cached favorites; with presetCount
                        // 10, positions 1 to 10 qualify and 11 does not.
                        AppSettings.favoriteItems = new JSONArray();
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            // The reload runs even when parsing throws, so the list always reflects the device
            // after a delete attempt.
            loadFavorites();
        }
    }

    /**
     * Waits 1 s, then checks every 500 ms until the session is ready, requests "/GetFMFAVlist",
     * waits 2 s and checks every 500 ms again before parseFreqList reads the reply, so the list
     * shows at least 3 s after the call.
     */
    public void loadFavorites() {
        try {
            loadingView.setVisibility(View.VISIBLE);
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String url = "http://" + AppSettings.serverAddress + "/GetFMFAVlist";
                        // The created object is not kept; the follow-up step reads the reply from
                        // AppSettings.serverResponse.
                        new HttpRequest(url, 30000);
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    parseFreqList();
                                } else {
                                    handler.postDelayed(this, 500);
                                }
                            }
                        }, 2000);
                    } else {
                        handler.postDelayed(this, 500);
                    }
                }
            }, 1000);
        } catch (Exception ignored) {
            // If posting fails, listReady is restored and the spinner hidden so the user can still
            // navigate.
            listReady = true;
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * position is 1-based. The PresetDeleteTask, PresetResultChecker and checkPresetResult chain
     * starts after 100 ms; if posting throws, checkPresetResult(0) still reloads the list without
     * clearing the cache.
     */
    public void schedulePresetDelete(int position) {
        try {
            handler = new Handler();
            handler.postDelayed(new PresetDeleteTask(this, position), 100);
        } catch (Exception ignored) {
            checkPresetResult(0);
        }
    }

    /**
     * Builds rows keyed freq, name, status and item; "name" fills tv_item and "item" reaches
     * iv_more through bindItemView. An empty array shows the no-signal text instead of rows.
     */
    private void showFreqItems(JSONArray items) {
        try {
            if (items.length() == 0) {
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);
                int count = items.length();
                ArrayList data = new ArrayList();
                for (int i = 0; i < count; i++) {
                    JSONObject obj = items.getJSONObject(i);
                    String freq = obj.getString("freq");
                    String status;
                    if (!obj.isNull("status")) {
                        status = obj.getString("status");
                    } else {
                        status = "";
                    }
                    int pos = i + 1;
                    String name;
                    // Only the first presetCount rows get a number. With presetCount 10, row 0 reads
                    // "(1) 98.5" and row 10 reads just "98.5".
                    if (i < AppSettings.presetCount) {
                        name = "(" + pos + ") " + freq;
                    } else {
                        name = freq;
                    }
                    String suffix;
                    if (status.equals("")) {
                        suffix = "";
                    } else {
                        // The suffix carries the row index for bindItemView; status "emptyfile" at
                        // i 2 gives "emptyfile_2", and an empty status gives an empty suffix,
                        // which hides the action icon.
                        suffix = status + "_" + i;
                    }
                    HashMap map = new HashMap();
                    map.put("freq", freq);
                    map.put("name", name);
                    map.put("status", status);
                    map.put("item", suffix);
                    data.add(map);
                    // Adapter and click listener are set inside the loop, so each pass replaces
                    // them; after the last pass they cover all count rows.
                    SimpleAdapter adapter = new SimpleAdapter(context, data, R.layout.list_item,
                            new String[]{"name", "item"},
                            new int[]{R.id.tv_item, R.id.iv_more});
                    // The binder and the click listener close over the same data list the adapter
                    // shows, so their positions index the same rows.
                    adapter.setViewBinder((v, d, b) -> bindItemView(data, v, d, b));
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener((parent, view, position, id) ->
                            onFavItemClick(data, parent, view, position, id));
                }
            }
        } catch (Exception ignored) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds AppSettings.favoriteItems from the "/GetFMFAVlist" reply and shows every parsed
     * item, while favoriteItems keeps only the capped leading part. Each item element becomes one
     * JSONObject from its Freq and status texts, and items with no Freq are dropped. The finally
     * block sets listReady and shows whatever was parsed even after a parse error, and shows a
     * toast when no favorite was kept.
     */
    public void parseFreqList() {
        JSONArray notFavList = new JSONArray();
        String freq = "";
        String parsedName = null;
        JSONObject item = new JSONObject();
        try {
            String response = AppSettings.serverResponse;
            AppSettings.favoriteItems = new JSONArray();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(response));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    // freq here holds the name of the last start tag, not a frequency.
                    freq = parser.getName();
                } else if (event == XmlPullParser.TEXT && freq != null) {
                    switch (freq) {
                        case "Freq":
                            parsedName = parser.getText();
                            if (parsedName != null) {
                                // The frequency is trimmed, while the status text is stored as
                                // received.
                                item.put("freq", parsedName.trim());
                            }
                            break;
                        case "status":
                            parsedName = parser.getText();
                            if (parsedName != null) {
                                item.put("status", parsedName);
                            }
                            break;
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                    if (!item.isNull("freq")) {
                        // notFavList and favoriteItems hold the same JSONObject, not separate
                        // copies.
                        notFavList.put(item);
                        // The cap is presetCount when that is above 5, otherwise 5. So presetCount 10
                        // allows 10, while 3 or 0 allows 5.
                        if ((AppSettings.presetCount > 0 && AppSettings.favoriteItems.length() < AppSettings.presetCount) ||
                                (AppSettings.favoriteItems.length() < 5)) {
                            AppSettings.favoriteItems.put(item);
                        }
                    }
                    // A fresh object per item keeps fields from carrying over; text outside any
                    // item ends up in the next one.
                    item = new JSONObject();
                }
            }
        } catch (Exception ignored) {
        } finally {
            listReady = true;
            if (AppSettings.favoriteItems.length() == 0) {
                // Shown when nothing was kept, including when the reply failed to parse.
                Toast.makeText(context, R.string.no_signal, Toast.LENGTH_LONG).show();
            }
            showFreqItems(notFavList);
        }
    }

    private static void dismissDialog(final Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * leaving is set so onStop turns auto play off; the exit itself is handed to AppExitHelper,
     * built with this activity.
     */
    private void confirmQuit(final Dialog dialog, View view) {
        dialog.dismiss();
        loadingView.setVisibility(View.VISIBLE);
        leaving = true;
        new AppExitHelper(context);
    }

    /**
     * Non-cancelable confirmation: the close icon only dismisses it, and the yes button goes on to
     * confirmQuit.
     */
    public void showQuitDialog() {
        View dialogView = View.inflate(context, R.layout.alert, null);
        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_alert_title);
        TextView tvMsg = (TextView) dialogView.findViewById(R.id.tv_alert_msg);
        TextView btnOk = (TextView) dialogView.findViewById(R.id.tv_ok);
        ImageView ivClose = (ImageView) dialogView.findViewById(R.id.iv_close);
        tvTitle.setText(R.string.quit);
        tvMsg.setText(R.string.msg_exit);
        Dialog quitDialog = new Dialog(this, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        ivClose.setOnClickListener(v -> dismissDialog(quitDialog, v));
        btnOk.setText(R.string.yes);
        btnOk.setOnClickListener(v -> confirmQuit(quitDialog, v));
        quitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        quitDialog.setContentView(dialogView);
        quitDialog.setCancelable(false);
        quitDialog.show();
    }

    private void dismissActionDialog(View view) {
        try {
            actionDialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the same extras as a row tap in onFavItemClick but skips its retryCount check; the
     * action dialog is closed in finally.
     */
    private void playPreset(final int position, final String freq, View view) {
        int pos = position + 1;
        try {
            pendingExtras = new Bundle();
            pendingExtras.putString("from", "fav");
            pendingExtras.putString("pos", String.valueOf(pos));
            pendingExtras.putString("freq", freq);
            openFMActivity();
        } catch (Exception ignored) {
        } finally {
            actionDialog.dismiss();
        }
    }

    /**
     * Works like loadFavorites but requests the list for AppSettings.helpText from item 1 with
     * count 250, and its timing is 100 ms first, then 500 ms checks before the request and 1 s
     * checks after it.
     */
    public void loadListFromSf() {
        try {
            loadingView.setVisibility(View.VISIBLE);
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String url = "http://" + AppSettings.serverAddress + "/list?id=" + AppSettings.helpText + "&start=1&count=250";
                        new HttpRequest(url, 30000);
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    parseSfList();
                                } else {
                                    handler.postDelayed(this, 1000);
                                }
                            }
                        }, 1000);
                    } else {
                        handler.postDelayed(this, 500);
                    }
                }
            }, 100);
        } catch (Exception ignored) {
            listReady = true;
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Rewrites the reply so only known tags remain markup, then keeps every item element that has
     * an id. A reply exactly "INVALID" restarts the app; any other reply, including one that
     * failed to parse, is shown as a list.
     */
    public void parseSfList() {
        String idTag = null;
        String id = "";
        String nameTag = "";
        boolean failed = false;
        JSONObject item = new JSONObject();
        JSONArray list = new JSONArray();
        String response = AppSettings.serverResponse;
        try {
            // Escape all markup except the known tags so free text in names does not break the parser
            response = response.replace("&", "&#38;");
            response = response.replace("'", "&#39;");
            response = response.replace("\u009d", "");
            // The XML declaration and known tags are first swapped to fullwidth angle brackets,
            // every remaining '<' and '>' becomes a character reference, and then the swaps are
            // undone. Example: "<name>A<B></name>" ends as "<name>A&#60;B&#62;</name>", so the
            // name text parses as "A<B".
            response = response.replace("<?", "＜?");
            response = response.replace("?>", "?＞");
            response = response.replace("<menu>", "＜menu＞");
            response = response.replace("</menu>", "＜/menu＞");
            response = response.replace("<item_total>", "＜item_total＞");
            response = response.replace("</item_total>", "＜/item_total＞");
            response = response.replace("<item_return>", "＜item_return＞");
            response = response.replace("</item_return>", "＜/item_return＞");
            response = response.replace("<item>", "＜item＞");
            response = response.replace("</item>", "＜/item＞");
            response = response.replace("<id>", "＜id＞");
            response = response.replace("</id>", "＜/id＞");
            response = response.replace("<name>", "＜name＞");
            response = response.replace("</name>", "＜/name＞");
            response = response.replace("<status>", "＜status＞");
            response = response.replace("</status>", "＜/status＞");
            // This runs after '&' was escaped, so the '&' inside these new references is left
            // intact.
            response = response.replace("<", "&#60;");
            response = response.replace(">", "&#62;");
            response = response.replace("＜?", "<?");
            response = response.replace("?＞", "?>");
            response = response.replace("＜menu＞", "<menu>");
            response = response.replace("＜/menu＞", "</menu>");
            response = response.replace("＜item_total＞", "<item_total>");
            response = response.replace("＜/item_total＞", "</item_total>");
            response = response.replace("＜item_return＞", "<item_return>");
            response = response.replace("＜/item_return＞", "</item_return>");
            response = response.replace("＜item＞", "<item>");
            response = response.replace("＜/item＞", "</item>");
            response = response.replace("＜id＞", "<id>");
            response = response.replace("＜/id＞", "</id>");
            response = response.replace("＜name＞", "<name>");
            response = response.replace("＜/name＞", "</name>");
            response = response.replace("＜status＞", "<status>");
            response = response.replace("＜/status＞", "</status>");
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(response));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    // idTag holds the name of the last start tag; text is filed under it until the
                    // next start tag.
                    idTag = parser.getName();
                } else if (event == XmlPullParser.TEXT && idTag != null) {
                    switch (idTag) {
                        case "id":
                            id = parser.getText();
                            if (id != null) {
                                item.put("id", id);
                            }
                            break;
                        case "name":
                            nameTag = parser.getText();
                            if (nameTag != null) {
                                item.put("name", nameTag);
                            }
                            break;
                        case "status":
                            nameTag = parser.getText();
                            if (nameTag != null) {
                                item.put("status", nameTag);
                            }
                            break;
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
                    // Items without an id are skipped, since a row is opened by its id.
                    if (!item.isNull("id")) {
                        list.put(item);
                    }
                    item = new JSONObject();
                }
            }
        } catch (Exception ignored) {
            failed = true;
        } finally {
            listReady = true;
            if (!failed && response.equals("INVALID")) {
                leaving = true;
                // leaving is set first so onStop does not turn auto play on during the restart.
                AllApplication.getInstance().restartApp(context);
            } else {
                showSfItems(list);
            }
        }
    }

    /**
     * Each row shows only the name, while the id stays in the map for onSfItemClick. A row missing
     * "id" or "name" throws, leaving the adapter from the previous pass, so only the rows before
     * it are shown.
     */
    private void showSfItems(JSONArray items) {
        try {
            listReady = true;
            if (items.length() == 0) {
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);
                int count = items.length();
                ArrayList data = new ArrayList();
                for (int i = 0; i < count; i++) {
                    JSONObject obj = items.getJSONObject(i);
                    String id = obj.getString("id");
                    String name = obj.getString("name");
                    HashMap map = new HashMap();
                    map.put("id", id);
                    map.put("name", name);
                    data.add(map);
                    SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.list_data,
                            new String[]{"name"},
                            new int[]{R.id.tv_data});
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener((parent, view, position, itemId) ->
                            onSfItemClick(data, parent, view, position, itemId));
                }
            }
        } catch (Exception ignored) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Guarded by listReady so a second tap while the screen is leaving does nothing; IRActivity
     * gets the id, the name and "from" set to "FM_SF".
     */
    public void openIrActivity(String id, String name) {
        if (listReady) {
            listReady = false;
            leaving = true;
            loadingView.setVisibility(View.VISIBLE);
            cancelPolling();
            Bundle extras = new Bundle();
            Intent i = new Intent();
            extras.putString("id", id);
            extras.putString("name", name);
            extras.putString("from", "FM_SF");
            i.putExtras(extras);
            i.setClass(context, IRActivity.class);
            startActivity(i);
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.right_out);
        }
    }

    /**
     * Reads the "/gochild?id=1" reply and stores the text of an SWUpdate element in
     * AppSettings.currentYear. Afterwards the screen always leaves: the app restarts on a parse
     * failure, an "INVALID_CMD" reply or a reply exactly "Error", and MainActivity opens
     * otherwise.
     */
    public void parseSwUpdate() {
        String response = AppSettings.serverResponse;
        String tagName = null;
        boolean failed = false;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(response));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tagName = parser.getName();
                } else if (event == XmlPullParser.TEXT && tagName != null) {
                    if (tagName.equals("SWUpdate")) {
                        AppSettings.currentYear = parser.getText();
                    }
                }
            }
        } catch (Exception ignored) {
            failed = true;
        } finally {
            AppSettings.artworkUrl = "N";
            leaving = true;
            listReady = true;
            if (failed || response.contains("INVALID_CMD") || response.equals("Error")) {
                AllApplication.getInstance().restartApp(context);
            } else {
                openMainActivity();
            }
        }
    }

    /**
     * Reached from the home menu item and from an "INVALID_CMD" back reply; guarded by listReady,
     * it requests "/gochild?id=1" once the session is ready and hands the reply to parseSwUpdate.
     */
    public void goToChild() {
        if (listReady) {
            listReady = false;
            loadingView.setVisibility(View.VISIBLE);
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String url = "http://" + AppSettings.serverAddress + "/gochild?id=1";
                        new HttpRequest(url, 30000);
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    parseSwUpdate();
                                } else {
                                    handler.postDelayed(this, 1000);
                                }
                            }
                        }, 1000);
                    } else {
                        handler.postDelayed(this, 500);
                    }
                }
            }, 100);
        }
    }

    /**
     * Sends "/back" once the session is ready, then waits again before returnToFavList decides
     * where to go from the reply.
     */
    public void requestBackFromSf() {
        try {
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        String url = "http://" + AppSettings.serverAddress + "/back";
                        new HttpRequest(url, 30000);
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    returnToFavList();
                                } else {
                                    handler.postDelayed(this, 1000);
                                }
                            }
                        }, 1000);
                    } else {
                        handler.postDelayed(this, 500);
                    }
                }
            }, 100);
        } catch (Exception ignored) {
        }
    }

    /**
     * recordState is recordOp as it was before the request. startRecordPolling keeps recordOp at
     * 0 while recordStatus is 1, and at 1 for 0 or 2. The icon is re-evaluated only for an OK reply
     * sent with state 0.
     */
    public void onRecordClick() {
        // Captured before the request because the polling loop may change recordOp meanwhile; the
        // later check uses the value the request was sent with.
        final int recordState = AppSettings.recordOp;
        new RecordRequest(recordState);
        loadingView.setVisibility(View.VISIBLE);
        // Disabled until the reply arrives so a second press cannot send another request.
        recordButton.setEnabled(false);
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppSettings.isSessionReady) {
                    loadingView.setVisibility(View.GONE);
                    recordButton.setEnabled(true);
                    // The icon is reset to normal first; for an OK reply with state 0,
                    // updateRecordIcon may then switch it to the failed icon when recordStatus is
                    // 2.
                    recordButton.setImageResource(R.drawable.btn_rec);
                    if (AppSettings.serverResponse.contains("<rt>OK</rt>") && recordState == 0) {
                        updateRecordIcon();
                    }
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * Also re-enables the button, which onRecordClick disables while a request is pending.
     */
    private void updateRecordIcon() {
        // recordStatus 2 shows the failed icon; any other value shows the normal one.
        if (AppSettings.recordStatus == 2) {
            recordButton.setImageResource(R.drawable.btn_rec_fail);
        } else {
            recordButton.setImageResource(R.drawable.btn_rec);
        }
        recordButton.setEnabled(true);
    }

    /**
     * Polls every second until cancelPolling. recordStatus 1 blinks the icon, dimmed on odd ticks
     * and normal on even ones. 0 and 2 set recordOp to 1 and show the normal or failed icon.
     * Other values change nothing.
     */
    public void startRecordPolling() {
        try {
            blinkCount = 0;
            // Clears any earlier loop so a second call does not leave two loops running.
            cancelPolling();
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (AppSettings.recordStatus) {
                        case 2:
                            AppSettings.recordOp = 1;
                            updateRecordIcon();
                            break;
                        case 1:
                            // Blink the record button while recording
                            AppSettings.recordOp = 0;
                            blinkCount++;
                            // Example: tick 1 shows the dimmed icon, tick 2 the normal one, tick 3
                            // dimmed again.
                            if (blinkCount % 2 == 0) {
                                recordButton.setImageResource(R.drawable.btn_rec);
                            } else {
                                recordButton.setImageResource(R.drawable.btn_rec_dis);
                            }
                            break;
                        case 0:
                            AppSettings.recordOp = 1;
                            updateRecordIcon();
                            break;
                    }
                    // Reposted after every status, unknown ones included, so the loop stops only
                    // through cancelPolling.
                    pollHandler.postDelayed(this, 1000);
                }
            }, 1000);
        } catch (Exception ignored) {
        }
    }

    public void cancelPolling() {
        // pollHandler is still null when openMainActivity runs from onCreate before polling
        // starts.
        if (pollHandler != null) {
            // A null token removes every pending callback and message on this handler.
            pollHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // ScreenSizeReader is constructed again on each configuration change, as onCreate does at
        // start.
        new ScreenSizeReader(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ScreenSizeReader(this);
        setContentView(R.layout.fragment);
        AllApplication.getInstance().addActivity(this);
        Activity act = this;
        NetworkAddressResolver checker = new NetworkAddressResolver();
        // When this check fails the screen hands over to MainActivity and returns before context,
        // views or the service are set up.
        if (!checker.resolveLocalAddress(act)) {
            openMainActivity();
            return;
        }
        context = this;
        // The static flags may still hold values from an earlier instance, so they are reset here.
        listReady = false;
        leaving = false;
        emptyView = (TextView) findViewById(R.id.tv_empty);
        emptyView.setText(R.string.no_signal);
        loadingView = (LinearLayout) findViewById(R.id.ll_load);
        loadingView.setVisibility(View.VISIBLE);
        listView = (ListView) findViewById(R.id.lv);
        recordButton = (FloatingActionButton) findViewById(R.id.fab_rec);
        recordButton.hide();
        // The record button appears only when AppSettings.connectionRetries is 1; polling starts
        // before the first icon update.
        if (AppSettings.connectionRetries == 1) {
            startRecordPolling();
            updateRecordIcon();
            recordButton.show();
            // The record button can be dragged; a gesture with few moves counts as a click
            recordButton.setOnTouchListener(new View.OnTouchListener() {
                // moveCount counts move events in one gesture; offsetX and offsetY hold the gap
                // between finger and view corner so the view follows without jumping.
                int moveCount;
                float offsetX;
                float offsetY;
                float clampedX;
                float clampedY;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    float x = 0;
                    float y = 0;
                    // The cases are MotionEvent action codes: 0 is ACTION_DOWN, 1 ACTION_UP and 2
                    // ACTION_MOVE.
                    switch (event.getActionMasked()) {
                        case 1:
                            recordButton.setImageResource(R.drawable.btn_rec);
                            // Up to 8 moves still counts as a tap: a press with 3 small moves
                            // triggers onRecordClick, while a 20-move drag just leaves the button
                            // where it was dropped.
                            if (moveCount <= 8) {
                                view.performClick();
                                onRecordClick();
                            }
                            break;
                        case 0:
                            // Offsets use raw screen coordinates; with view x 100 and finger at
                            // 130, offsetX is -30, so moving the finger to 200 places the view at
                            // 170.
                            offsetX = view.getX() - event.getRawX();
                            offsetY = view.getY() - event.getRawY();
                            moveCount = 0;
                            break;
                        case 2:
                            recordButton.setImageResource(R.drawable.btn_rec_click);
                            x = event.getRawX() + offsetX;
                            clampedX = x;
                            // X is kept between 0 and AppSettings.progressSeconds minus
                            // AppSettings.repeatMode, and Y between AppSettings.durationSeconds
                            // and AppSettings.currentIndex minus durationSeconds.
                            if (clampedX < 0) {
                                clampedX = 0;
                            } else if (x > AppSettings.progressSeconds - AppSettings.repeatMode) {
                                x = AppSettings.progressSeconds - AppSettings.repeatMode;
                                clampedX = x;
                            }
                            y = event.getRawY() + offsetY;
                            clampedY = y;
                            if (clampedY < AppSettings.durationSeconds) {
                                clampedY = AppSettings.durationSeconds;
                            } else if (y > AppSettings.currentIndex - AppSettings.durationSeconds) {
                                y = AppSettings.currentIndex - AppSettings.durationSeconds;
                                clampedY = y;
                            }
                            view.setX(clampedX);
                            view.setY(clampedY);
                            ++moveCount;
                            break;
                        // Any other action restores the normal icon and returns false, so the
                        // event is not consumed.
                        default:
                            recordButton.setImageResource(R.drawable.btn_rec);
                            return false;
                    }
                    return true;
                }
            });
        }
        Activity self = this;
        // AppService is started with "act" naming this screen by package and class.
        String tag = AppSettings.appPackage + ".FMListActivity";
        Intent startServiceIntent = new Intent();
        startServiceIntent.setClass(self, AppService.class);
        startServiceIntent.putExtra("act", tag);
        startService(startServiceIntent);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tb);
        toolbar.setTitle("FM");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        try {
            from = "";
            Bundle extras = getIntent().getExtras();
            if (extras != null)
                from = extras.getString("from", "");
            // The submenu list loads only when from is "SF" and helpText is non-empty; every other
            // case loads the favorites.
            if (from.equals("SF") && !AppSettings.helpText.equals("")) {
                loadListFromSf();
            } else {
                loadFavorites();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            cancelPolling();
            // Sends "quit" to AppService only when isAutoPlay is set, which onStop does when the
            // screen stopped without navigating away itself.
            if (AppSettings.isAutoPlay) {
                Intent i = new Intent();
                i.putExtra("path", "quit");
                i.setClass(context, AppService.class);
                startService(i);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Other keys return false so the system handles them; back is always consumed and routed
        // to handleBack.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        handleBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            handleBack();
            return true;
        }
        if (id == R.id.action_home) {
            goToChild();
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
        // Auto play stays on only when the screen stops for a reason other than its own navigation
        // or exit.
        AppSettings.isAutoPlay = !leaving;
    }
}
