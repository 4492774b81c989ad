/*
 * Shows one level of a drill-down list of locations fetched over HTTP and lets the user pick an
 * entry to open the next, narrower level. On creation it reads the level type, query option and
 * position from its arguments and starts a background fetch. The fetch turns each comma-separated
 * response line into an id/name entry, may send a LocalSetup request to the device, and then posts
 * a message to a handler bound to the thread that created the fragment. That handler fills the
 * list at once after a failed fetch, or otherwise polls shared session state until a server
 * response exists. The parsed entries, response text, level type and failure flag are static, so
 * every instance shares them and each new instance resets them in onActivityCreated before
 * loading.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app2.AppSettings;

public class LocationListFragment extends Fragment implements BackNavigable {

    private OptionActivity activity;
    private androidx.appcompat.app.ActionBar actionBar;
    private ListView listView;
    private LinearLayout loadingView;
    /**
     * Holds the whole response with line breaks dropped; populateList searches it for the markers
     * that end the selection.
     */
    private static String responseText;
    /**
     * Level type of this screen, taken from the "from" argument; onLocationClicked uses it to
     * choose the id parameter and the next level.
     */
    private static String fromType;
    /**
     * Set by fetchLocations when the request or parsing throws. LocationHandler reads and clears
     * it, and while it is set the LocalSetup request is not sent.
     */
    private static boolean loadFailed;
    private String tag = "##Option";
    /**
     * Entries parsed by the latest fetch, each a JSONObject with "id" and "name" strings.
     */
    private static JSONArray locationArray;
    /**
     * Adapter rows copied from locationArray in order, so a list position indexes straight into it
     * in onLocationClicked.
     */
    private static ArrayList<HashMap<String, String>> locationItems;
    /**
     * Receives the single completion message that fetchLocations sends from its worker thread.
     */
    private Handler handler = new LocationHandler(this);
    private Handler pollHandler;
    private View rootView;
    /**
     * Holds the fragment through a weak reference, so a late message does not keep a discarded
     * fragment alive; if the fragment is gone, the message is dropped.
     */
    private static class LocationHandler extends Handler {
        private WeakReference<LocationListFragment> activityRef;

        LocationHandler(LocationListFragment activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LocationListFragment activity = this.activityRef.get();
            if (activity != null) {
                try {
                    // After a failed fetch the list is filled at once with whatever lines were
                    // parsed; otherwise the result waits for the shared session flag and a server
                    // response.
                    if (loadFailed) {
                        loadFailed = false;
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            activity.populateList();
                        } else {
                            activity.populateList();
                        }
                    } else {
                        activity.waitForResponse();
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Polls on the calling thread's looper: the first check runs after 100 ms and later checks
     * every 200 ms, until AppSettings.isSessionReady is true and serverResponse is non-empty; then
     * it fills the list once.
     */
    private void waitForResponse() {
        try {
            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (AppSettings.isSessionReady && !AppSettings.serverResponse.equals("")) {
                        populateList();
                    } else {
                        pollHandler.postDelayed(this, 200);
                    }
                }
            }, 100);
        } catch (Exception ignored) {
        }
    }

    /**
     * The loading view is shown on the calling thread before the network work moves to a new
     * thread; note that fetchLocations takes its arguments as (op, serverId).
     */
    private void loadLocationsAsync(final int serverId, final String op) {
        loadingView.setVisibility(View.VISIBLE);
        new Thread(() -> fetchLocations(op, serverId)).start();
    }

    private void populateList() {
        try {
            loadingView.setVisibility(View.GONE);
            int count = locationArray.length();
            // If the response carries any of these markers, the selection is complete: the pending
            // command becomes "done" and the activity closes without showing a list.
            if (responseText.contains("{{IR:}}") || responseText.contains("{{DAB:}") || responseText.contains("{{FM:}")) {
                AppSettings.pendingCommand = "done";
                activity.closeWithAnimation();
                return;
            }
            // Each parsed entry becomes a row map with "id" and "name", but only "name" is bound
            // to the row's text view.
            for (int index = 0; index < count; index++) {
                JSONObject item = locationArray.getJSONObject(index);
                String id = item.getString("id");
                String name = item.getString("name");
                HashMap<String, String> map = new HashMap<>();
                map.put("id", id);
                map.put("name", name);
                locationItems.add(map);
                SimpleAdapter adapter = new SimpleAdapter(activity, locationItems, R.layout.list_data, new String[]{"name"}, new int[]{R.id.tv_data});
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(LocationListFragment.this::onLocationClicked);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on a worker thread. The query is "lang=" + language code + op + "&ver=2", so op is
     * expected to start with "&". For example, op "&c_id=5" with language "en" gives
     * "lang=en&c_id=5&ver=2". Connect and read timeouts are both 3 s.
     */
    private void fetchLocations(String op, int pos) {
        try {
            String lang = AppSettings.langCode;
            String query = "lang=" + lang + op + "&ver=" + 2;
            String urlStr = "http://service.vendor.example/embedded/loc_list_SF_M8i.php?" + query;
            URL parent = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) parent.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            InputStreamReader reader = new InputStreamReader(conn.getInputStream());
            locationArray = new JSONArray();
            BufferedReader reader1 = new BufferedReader(reader);
            StringBuilder sb = new StringBuilder();
            String buffer;
            while ((buffer = reader1.readLine()) != null) {
                // Only non-empty lines that contain a comma become entries: the text before the
                // first comma is the id and the next field is the name, so "12,Europe" yields id
                // "12" and name "Europe". A line such as "12," splits into one part and throws,
                // which ends the read as failed.
                if (!buffer.equals("") && buffer.contains(",")) {
                    String[] parts = buffer.split(",");
                    JSONObject entry = new JSONObject();
                    entry.put("id", parts[0]);
                    entry.put("name", parts[1]);
                    locationArray.put(entry);
                }
                sb.append(buffer);
            }
            responseText = sb.toString();
        } catch (Exception ignored) {
            loadFailed = true;
        } finally {
            // Tell the device about the chosen location, then let the handler continue
            if (!op.equals("") && !loadFailed) {
                // Sent only for levels reached by a click (non-empty op) after a successful fetch;
                // sid is the position passed down, which is the clicked row index plus one.
                String setupUrl = "http://" + AppSettings.serverAddress + "/LocalSetup?sid=" + pos;
                new HttpRequest(setupUrl, 5000);
            }
            // The message is sent whether or not the fetch failed, so the handler always regains
            // control; sid and op travel in its data.
            Bundle bundle = new Bundle();
            bundle.putInt("sid", pos);
            bundle.putString("op", op);
            Message message = new Message();
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    /**
     * The current level type picks the id parameter and the next level: "continent" gives "&c_id="
     * and "loc", "loc" gives "&p_id=" and "prov", "prov" gives "&city_id=" and "city", and any
     * other value, including "" or "city", gives "&cont_id=" and "continent". For example,
     * clicking row 2 with id "7" on a "loc" screen passes option "&p_id=7", from "prov" and pos 3.
     */
    private void onLocationClicked(AdapterView parent, View view, int index, long id) {
        try {
            String objectId = String.valueOf(locationItems.get(index).get("id"));
            String objectName = String.valueOf(locationItems.get(index).get("name"));
            int nextPos = index + 1;
            String resultName;
            byte resultType;
            switch (fromType) {
                case "continent":
                    resultName = "&c_id=";
                    resultType = 1;
                    break;
                case "loc":
                    resultName = "&p_id=";
                    resultType = 2;
                    break;
                case "prov":
                    resultName = "&city_id=";
                    resultType = 3;
                    break;
                default:
                    resultName = "&cont_id=";
                    resultType = 0;
                    break;
            }
            String nextFrom = "";
            switch (resultType) {
                case 0:
                    nextFrom = "continent";
                    break;
                case 1:
                    nextFrom = "loc";
                    break;
                case 2:
                    nextFrom = "prov";
                    break;
                case 3:
                    nextFrom = "city";
                    break;
            }
            String option = resultName + objectId;
            Bundle bundle = new Bundle();
            bundle.putString("from", nextFrom);
            bundle.putString("option", option);
            bundle.putInt("pos", nextPos);
            bundle.putString("name", objectName);
            Fragment fragment = new LocationListFragment();
            fragment.setArguments(bundle);
            // The new level replaces the content of R.id.fl and is added to the back stack, so
            // popping the stack returns to the previous level's fragment.
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            transaction.replace(R.id.fl, fragment, "list");
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Resets all the static state before loading, because the previous level's fragment shared it.
     * This needs rootView, which onCreateView sets. With no arguments, no fetch starts and the
     * loading view stays visible.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            AppSettings.playbackActive = true;
            this.activity = (OptionActivity) getActivity();
            if (this.activity != null) {
                this.activity.invalidateOptionsMenu();
                this.actionBar = this.activity.getSupportActionBar();
            }
            this.listView = rootView.findViewById(R.id.lv);
            this.loadingView = rootView.findViewById(R.id.ll_load);
            this.loadingView.setVisibility(View.VISIBLE);
            locationArray = new JSONArray();
            locationItems = new ArrayList<>();
            responseText = "";
            fromType = "";
            loadFailed = false;
            Bundle args = getArguments();
            String title = getString(R.string.location);
            if (args != null) {
                String option = args.getString("option", "");
                title = args.getString("name", getString(R.string.location));
                fromType = args.getString("from", "");
                // Bundle.getInt returns 0 when "pos" is absent.
                int sl = args.getInt("pos");
                loadLocationsAsync(sl, option);
            }
            if (this.actionBar != null) {
                this.actionBar.setDisplayHomeAsUpEnabled(false);
                this.actionBar.setDisplayShowHomeEnabled(false);
                this.actionBar.setTitle(title);
                this.actionBar.setSubtitle(null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Back from any level sets the pending command to "cancel" and calls the activity's
     * closeWithAnimation, the same call populateList makes with "done".
     */
    @Override
    public void handleBack() {
        try {
            AppSettings.pendingCommand = "cancel";
            activity.closeWithAnimation();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on option-menu callbacks; the menu overrides below only delegate to the base
        // class.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for onActivityCreated, which looks up the list and loading views inside it.
        this.rootView = inflater.inflate(R.layout.list, container, false);
        return this.rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
