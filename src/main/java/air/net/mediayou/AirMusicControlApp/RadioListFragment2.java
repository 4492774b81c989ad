/*
 * Drives a drill-down browser of radio locations and stations: continent, loc, province and city
 * levels, then a station list read from a cached per-country JSON file, each tap opening a new
 * RadioListFragment2 whose arguments carry the current level and up to three ancestor levels. List
 * state lives in static fields, so onCreateView copies the arguments into them before loadContent,
 * and the AsyncTask loaders and static openLocation read them later. A player bar and preset row
 * send volume, stop, hot-key and preset commands through pollHandler callbacks that wait on
 * AppSettings.isSessionReady, while actionReady lets one command run at a time. handleBack
 * rebuilds the parent level from the same argument chain.
 */
package air.net.mediayou.AirMusicControlApp;

import air.net.mediayou.AirMusicControlApp.rda.CityNameResolver;
import air.net.mediayou.AirMusicControlApp.rda.GenreNameResolver;
import air.net.mediayou.AirMusicControlApp.rda.LoginSyncService;
import air.net.mediayou.AirMusicControlApp.rda.LocationNameResolver;
import air.net.mediayou.AirMusicControlApp.rda.LocationListFilter;
import air.net.mediayou.AirMusicControlApp.rda.ProvinceNameResolver;
import air.net.mediayou.AirMusicControlApp.rda.RadioListSorter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app2.AppSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Implements BackNavigable through handleBack, which builds the parent level as a fresh instance
 * instead of popping the back stack.
 */
public class RadioListFragment2 extends Fragment implements BackNavigable {
    /**
     * Held as ListActivity because the player, preset and row taps call its openRda method, and
     * handleBack falls back to its showHomeFragment.
     */
    private ListActivity activity;

    /**
     * Watches AppSettings.updatingLabel every 200 ms after the sync service is started. It is
     * static, so a newer instance's loadContent and onDestroy cancel whatever watcher is still
     * running.
     */
    private static Handler updateHandler;
    /**
     * Gate for player commands: a tap or release sets it false before work starts, and it returns
     * to true once the response is handled or the command fails, so a second tap during a pending
     * command is ignored.
     */
    private static boolean actionReady;
    /**
     * The current level lives here: option is the level kind, value its id, from the kind of the
     * level that opened it, and locationName its display path. volumeUrl keeps the literal host
     * text DDD until sendVolume swaps in AppSettings.serverAddress.
     */
    private static String listFilePath, volumeUrl, totalLabel, option, from, value, locationName;
    /**
     * The parent level that opened this one; openLocation fills it from the current level and
     * handleBack reads it back.
     */
    private static String preOption, preFrom, prePath, preValue;
    /**
     * The grandparent level. Opening a child copies pre into upper, and handleBack copies upper
     * back into pre.
     */
    private static String upperOption, upperFrom, upperPath, upperValue;
    /**
     * The great-grandparent level, filled only when a city row opens a station list, and moved
     * back into upper by handleBack.
     */
    private static String topOption, topFrom, topPath, topValue;
    /**
     * Set by filterLocations while it scans, so the location loader can put DAB and HD rows ahead
     * of the locations.
     */
    private static boolean hasDab, hasHd;
    /**
     * Holds continent rows after showLocations and station rows after RadioListLoader; openSubList
     * reads names and ids from it by position.
     */
    private static ArrayList<HashMap<String, String>> stationList;
    /**
     * Static so the static loaders and openLocation can set the title and the subtitle count.
     */
    private static androidx.appcompat.app.ActionBar actionBar;
    private static FragmentTransaction transaction;

    private LinearLayout loadingLayout, presetsLayout, playerLayout;
    private ListView listView;
    private TextView playingText;
    private ImageView preset1Image, preset2Image, preset3Image, preset4Image, preset5Image;
    private ImageButton stopButton, muteButton, volumeButton, backPlayButton;
    private SeekBar volumeSeekBar;

    /**
     * Replaced each time a command starts a polling chain; stopPolling can cancel only the
     * callbacks on the handler held here at that moment.
     */
    private static Handler pollHandler;
    /**
     * Starts as the path argument; station lists opened from All, DAB or HD rows change it to the
     * parent path followed by this path in brackets.
     */
    private static String actionTitle;

    /**
     * Set by loadContent before RadioListLoader runs. An empty filterKey means every station in
     * the file is listed; countryId also selects the country name shown under each station.
     */
    private static String countryId, filterKey, filterValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list, container, false);

        loadingLayout = (LinearLayout) v.findViewById(R.id.ll_load);
        listView = (ListView) v.findViewById(R.id.lv);
        stationList = new ArrayList<>();

        // Preset Icons
        presetsLayout = (LinearLayout) v.findViewById(R.id.ll_presets);
        preset1Image = (ImageView) v.findViewById(R.id.iv_p1);
        preset2Image = (ImageView) v.findViewById(R.id.iv_p2);
        preset3Image = (ImageView) v.findViewById(R.id.iv_p3);
        preset4Image = (ImageView) v.findViewById(R.id.iv_p4);
        preset5Image = (ImageView) v.findViewById(R.id.iv_p5);

        // The preset row appears only when AppSettings.userToken equals "1".
        if(AppSettings.userToken.equals("1")){
            showPresets();
        }

        // Player
        playerLayout = (LinearLayout) v.findViewById(R.id.ll_player);
        stopButton = (ImageButton) v.findViewById(R.id.ib_stop);
        muteButton = (ImageButton) v.findViewById(R.id.ib_mute);
        volumeButton = (ImageButton) v.findViewById(R.id.ib_volume);
        volumeSeekBar = (SeekBar) v.findViewById(R.id.sb);
        playingText = (TextView) v.findViewById(R.id.tv_play_background);
        playingText.setSelected(true);
        backPlayButton = (ImageButton) v.findViewById(R.id.ib_back_play);
        // The player bar starts hidden and is shown only when AppSettings.artworkUrl and
        // AppSettings.lastCommand are both "Y".
        playerLayout.setVisibility(View.GONE);

        if(AppSettings.artworkUrl.equals("Y")&&AppSettings.lastCommand.equals("Y")){
            showPlayer();
        }

        // Missing keys give option "continent" and empty strings elsewhere. With no arguments at
        // all, the static values left by the previous instance stay in force.
        Bundle bundle = getArguments();
        if (bundle != null) {
            option = bundle.getString("option", "continent");
            from = bundle.getString("from", "");
            locationName = bundle.getString("path", "");
            value = bundle.getString("value", "");
            preOption = bundle.getString("pre_option", "");
            preFrom = bundle.getString("pre_from", "");
            prePath = bundle.getString("pre_path", "");
            preValue = bundle.getString("pre_value", "");
            upperOption = bundle.getString("upper_option", "");
            upperFrom = bundle.getString("upper_from", "");
            upperPath = bundle.getString("upper_path", "");
            upperValue = bundle.getString("upper_value", "");
            topOption = bundle.getString("top_option", "");
            topFrom = bundle.getString("top_from", "");
            topPath = bundle.getString("top_path", "");
            topValue = bundle.getString("top_value", "");
        }

        actionTitle = locationName;

        stationList = new ArrayList<>();

        // Cleared here so flags from the previous level cannot add DAB or HD rows; filterLocations
        // sets them again while scanning.
        hasHd = false;
        hasDab = false;
        activity = (ListActivity) this.getActivity();

        if(activity != null) {
            actionBar = ((androidx.appcompat.app.AppCompatActivity)this.getActivity()).getSupportActionBar();

            // AppSetup is constructed when the continent list is null or the genre list is empty,
            // before any level reads them.
            if(AppSettings.albumJsonList==null || (AppSettings.genreJsonList.length()==0)) {
                new AppSetup(activity);
            }

            // Subtitles append a count to this, so a list of 12 rows shows the total string, then
            // " : 12".
            totalLabel = getResources().getString(R.string.total) + " : ";

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setTitle(actionTitle);
            }
        }

        // Runs last because it and the loaders it starts read the static fields set above.
        loadContent();

        return v;
    }

    /**
     * Picks the source for the current option. Continent rows come from AppSettings.albumJsonList,
     * loc, province and city rows from preloaded JSON arrays in the background, and radio rows
     * from a cached country file. Any exception ends it without a message.
     */
    private void loadContent() {
        try {
            loadingLayout.setVisibility(View.VISIBLE);

            // Location levels are built in the background from preloaded arrays; only the radio
            // option continues to the file branch below.
            switch (option) {
                case "continent":
                    locationName = getResources().getString(R.string.location);
                    showLocations();
                    break;
                case "loc":
                    // A loc level with value "8" becomes a station list: option turns to radio,
                    // and since from is "continent" the default branch below picks
                    // Country_197.json with no filter.
                    if(value.equals("8")){
                        option = "radio";
                    }else {
                        new LocationListLoader(activity, this).execute(AppSettings.genreJsonList);
                    }
                    break;
                case "province":
                    new LocationListLoader(activity, this).execute(AppSettings.yearJsonList);
                    break;
                // A city level opened from a continent row is treated as a loc level over the
                // genre list.
                case "city":
                    if (from.equals("continent")) {
                        option = "loc";
                        new LocationListLoader(activity, this).execute(AppSettings.genreJsonList);
                    } else {
                        new LocationListLoader(activity, this).execute(AppSettings.trackJsonList);
                    }
                    break;
            }

            String fileName;
            String syncStr;
            // Left empty for location levels; only the radio branch sets it.
            countryId = "";
            String provId;

            if (option.equals("radio")) {
                File listFile;

                // Default filter keeps stations whose city_id equals the level's value.
                filterKey = "city_id";
                String[] locationIds;
                filterValue = value;

                // The value is split on "-" and its first part is the country id, so "230-5" gives
                // countryId "230" and locationIds[1] "5".
                locationIds = value.split("-");
                countryId = locationIds[0];

                switch (value) {
                    // An All row lists the whole country of the parent level, taken from preValue,
                    // with no filter unless the check below adds one.
                    case "all":
                        filterKey = "";
                        locationIds = preValue.split("-");
                        countryId = locationIds[0];
                        fileName = "Country_" + countryId + ".json";
                        syncStr = "&type=Country&id=" + countryId;
                        actionTitle = prePath + "(" + locationName + ")";

                        // An All row under a city list narrows to the parent province by prov_id,
                        // except for country "230", whose per-province file is already limited.
                        if (from.equals("city") && !countryId.equals("230")) {
                            filterKey = "prov_id";
                            filterValue = preValue;
                        }
                        break;
                    // DAB and HD rows filter by rad_type in filterStations, and the parent's value
                    // becomes the province check used there.
                    case "dab":
                    case "hd":
                        filterKey = value;
                        filterValue = preValue;

                        locationIds = preValue.split("-");
                        countryId = locationIds[0];
                        fileName = "Country_" + countryId + ".json";
                        syncStr = "&type=Country&id=" + countryId;
                        actionTitle = prePath + "(" + locationName + ")";
                        break;
                    // A city or province row lists its own country file; the two cases below
                    // change the filter.
                    default:
                        fileName = "Country_" + countryId + ".json";
                        syncStr = "&type=Country&id=" + countryId;

                        switch (from) {
                            // From a continent row the list always reads Country_197.json
                            // unfiltered, whatever value holds.
                            case "continent":
                                filterKey = "";
                                countryId = "197";
                                fileName = "Country_197.json";
                                syncStr = "&type=Country&id=197";
                                break;
                            // From a province level the stations are matched by prov_id instead of
                            // city_id.
                            case "province":
                                filterKey = "prov_id";
                                break;
                        }

                        break;
                }

                // Country "230" reads a per-province file, so value "230-5" gives USA_230-5.json
                // and sync string "&type=USA&id=230-5". A value without a second part throws here,
                // and the outer catch ends the load silently.
                if (countryId.equals("230")) {
                    String provinceId = locationIds[1];
                    provId = countryId + "-" + provinceId;
                    fileName = "USA_" + provId + ".json";
                    syncStr = "&type=USA&id=" + provId;
                }

                listFile = new File(AppSettings.cacheDir, fileName);
                listFilePath = listFile.toString();

                // A missing file starts LoginSyncService with the sync query and target path, then
                // waits for the update to finish before reading it.
                if (!listFile.exists()) {
                    // The sync only starts when checkNetworkAndNotify returns false; otherwise the
                    // loading layout stays visible and no list is built.
                    if (!NetworkStatusChecker.checkNetworkAndNotify(activity)) {
                        Intent syncIntent = new Intent();
                        syncIntent.setClass(activity, LoginSyncService.class);
                        syncIntent.putExtra("sync", syncStr);
                        syncIntent.putExtra("file", listFilePath);
                        // From API 26 the service has to be started with startForegroundService.
                        if (Build.VERSION.SDK_INT >= 26) {
                            activity.startForegroundService(syncIntent);
                        } else {
                            activity.startService(syncIntent);
                        }

                        // Removes any earlier watcher so only one waits on the update flag.
                        if (updateHandler != null)
                            updateHandler.removeCallbacksAndMessages(null);

                        // The watcher keeps polling every 200 ms while the label is "Updating";
                        // once anything else sets another value, it stops and retryLoad reads the
                        // file. If the label never changes, polling runs until onDestroy.
                        AppSettings.updatingLabel = "Updating";

                        updateHandler = new Handler();
                        updateHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.updatingLabel.equals("Updating")) {
                                    updateHandler.postDelayed(this, 200);
                                } else {
                                    if (updateHandler != null)
                                        updateHandler.removeCallbacksAndMessages(null);
                                    retryLoad();
                                }
                            }
                        }, 200);
                    }
                } else {
                    // The file is already cached, so it is parsed at once in the background.
                    new RadioListLoader(activity, this).execute(listFilePath);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds continent rows synchronously from AppSettings.albumJsonList, with a tap opening the
     * loc level. If the list is still null after AppSetup, length() throws and the catch shows a
     * single error row; the loading layout is hidden in every case.
     */
    private void showLocations() {
        try {
            if (AppSettings.albumJsonList == null || AppSettings.albumJsonList.length() == 0) {
                new AppSetup(activity);
            }

            String totalString = totalLabel + AppSettings.albumJsonList.length();
            if (actionBar != null) {
                actionBar.setTitle(actionTitle);
                actionBar.setSubtitle(totalString);
            }

            stationList = new ArrayList<>();
            for (int i = 0; i < AppSettings.albumJsonList.length(); i++) {
                JSONObject continentObject = AppSettings.albumJsonList.getJSONObject(i);
                String id = continentObject.optString("id");
                String name = continentObject.optString("name");
                HashMap<String, String> map = new HashMap<>();
                map.put("id", id);
                map.put("name", name);
                stationList.add(map);
            }

            // An empty list shows one no-data row and sets no click listener, so nothing opens.
            if (stationList.size() > 0) {
                SimpleAdapter adapter = new SimpleAdapter(activity, stationList, R.layout.list_item,
                        new String[]{"name"}, new int[]{R.id.tv_item});
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(this::openSubList);
            } else {
                ArrayList<HashMap<String, String>> list = new ArrayList<>();
                HashMap<String, String> map = new HashMap<>();
                map.put("name", getResources().getString(R.string.no_data));
                list.add(map);
                SimpleAdapter adapter = new SimpleAdapter(activity, list, R.layout.msg,
                        new String[]{"name"}, new int[]{R.id.tv_msg});
                listView.setAdapter(adapter);
            }
        } catch (Exception e) {
            // The error row is appended to whatever rows were already added before the exception.
            HashMap<String, String> map = new HashMap<>();
            map.put("name", getResources().getString(R.string.error));
            stationList.add(map);
            SimpleAdapter adapter = new SimpleAdapter(activity, stationList, R.layout.list_data,
                    new String[]{"name"}, new int[]{R.id.tv_data});
            listView.setAdapter(adapter);
        } finally {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called by the update watcher once the sync label changes; if the file still does not exist,
     * RadioListLoader returns "Error" and the error row is shown.
     */
    private void retryLoad() {
        new RadioListLoader(activity, this).execute(listFilePath);
    }

    /**
     * Opens the loc level for the tapped continent. The new bundle sets only option, from, path
     * and value, so the child's pre, upper and top fields all default to empty strings.
     */
    private void openSubList(AdapterView parent, View view, int position, long id) {
        try {
            actionBar.setSubtitle(null);

            if (!NetworkStatusChecker.checkNetworkAndNotify(activity) && stationList.size() >= position) {
                Fragment frg = new RadioListFragment2();
                Bundle radBundle = new Bundle();
                radBundle.putString("option", "loc");
                radBundle.putString("from", "continent");
                radBundle.putString("path", stationList.get(position).get("name"));
                radBundle.putString("value", stationList.get(position).get("id"));
                frg.setArguments(radBundle);
                transaction = getParentFragmentManager().beginTransaction();
                transaction.replace(R.id.fl, frg, "list");
                transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);
                transaction.addToBackStack(null);
                transaction.commit();
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.error),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the player bar and arms actionReady so its controls accept one command. Listeners are
     * attached each time it runs.
     */
    public void showPlayer() {
        try {
            stopButton.setVisibility(View.VISIBLE);
            playerLayout.setVisibility(View.VISIBLE);
            actionReady = true;

            // When AppSettings.currentAlbum is "Y", both the bar and the back-play button open the
            // BPM screen.
            if(AppSettings.currentAlbum.equals("Y")) {
                playerLayout.setOnClickListener(this::onBpmClick);

                backPlayButton.setVisibility(View.VISIBLE);
                backPlayButton.setOnClickListener(this::onBackPlayClick);
            }

            stopButton.setOnClickListener(this::onPlayClick);

            // AppSettings.scanProgress holds the mute state read by readVolumeStatus: 1 shows only
            // the mute button, any other value only the volume button.
            if(AppSettings.scanProgress==1){
                volumeButton.setVisibility(View.GONE);
            }else {
                muteButton.setVisibility(View.GONE);
            }

            muteButton.setOnTouchListener(this::onMuteTouch);
            volumeButton.setOnTouchListener(this::onVolumeTouch);

            // The bar range comes from AppSettings.volumeLevel and its position from
            // AppSettings.shuffleMode, the last volume read back from the device.
            volumeSeekBar.setMax(AppSettings.volumeLevel);
            volumeSeekBar.setProgress(AppSettings.shuffleMode);
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int masterVolume = seekBar.getProgress();
                    int isMute = 0;
                    if (masterVolume == 0) {
                        muteButton.setVisibility(View.VISIBLE);
                        volumeButton.setVisibility(View.GONE);
                        isMute = 1;
                    }else{
                        muteButton.setVisibility(View.GONE);
                        volumeButton.setVisibility(View.VISIBLE);
                    }
                    volumeUrl = "http://DDD/setvol?vol=" + progress + "&mute=" + isMute;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Touching the bar cancels pending polls and clears AppSettings.isSearching.
                    if (actionReady) {
                        stopPolling(true);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Releasing sends the last request built during the drag, once, and closes the
                    // gate until the response is read.
                    if (actionReady) {
                        actionReady = false;
                        sendVolume();
                    }
                }
            });

            // The text is selected and single-line so a marquee ellipsis can scroll it.
            playingText.setText(AppSettings.volumeText);
            playingText.setSingleLine(true);
            playingText.setSelected(true);
            playingText.setFocusable(true);
        }catch (Exception e) {}
    }

    /**
     * Shows the preset row with all five images disabled, then enables each one whose
     * AppSettings.historyItems entry has a status other than "emptyfile". Presets 4 and 5 are
     * hidden when AppSettings.presetCount is below 4 or 5, but an entry at index 3 or 4 makes them
     * visible again. A count above zero also sets AppSettings.isSessionReady to true.
     */
    public void showPresets() {
        try {
            presetsLayout.setVisibility(View.VISIBLE);
            int historyItemsSize = AppSettings.historyItems.length();
            preset1Image.setEnabled(false);
            preset2Image.setEnabled(false);
            preset3Image.setEnabled(false);
            preset4Image.setEnabled(false);
            preset5Image.setEnabled(false);

            if(AppSettings.presetCount<4){
                preset4Image.setVisibility(View.GONE);
            }

            if(AppSettings.presetCount<5){
                preset5Image.setVisibility(View.GONE);
            }

            if(AppSettings.presetCount>0) {

                AppSettings.isSessionReady = true;

                if(AppSettings.presetCount<4){
                    preset4Image.setVisibility(View.GONE);
                }

                if(AppSettings.presetCount<5){
                    preset5Image.setVisibility(View.GONE);
                }

                for (int i = 0; i < historyItemsSize; i++) {
                    JSONObject historyItem = AppSettings.historyItems.getJSONObject(i);
                    // getString throws when "status" is missing; the catch then ends the loop,
                    // leaving later presets disabled.
                    String emptyFileCheck = historyItem.getString("status");
                    switch (i) {
                        case 0:
                            if(!emptyFileCheck.equals("emptyfile")) {
                                preset1Image.setEnabled(true);
                                preset1Image.setOnClickListener(this::onPreset1Click);
                            }
                            break;
                        case 1:
                            if(!emptyFileCheck.equals("emptyfile")) {
                                preset2Image.setEnabled(true);
                                preset2Image.setOnClickListener(this::onPreset2Click);
                            }
                            break;
                        case 2:
                            if(!emptyFileCheck.equals("emptyfile")) {
                                preset3Image.setEnabled(true);
                                preset3Image.setOnClickListener(this::onPreset3Click);
                            }
                            break;
                        case 3:
                            preset4Image.setVisibility(View.VISIBLE);
                            if(!emptyFileCheck.equals("emptyfile")) {
                                preset4Image.setEnabled(true);
                                preset4Image.setOnClickListener(this::onPreset4Click);
                            }
                            break;

                        case 4:
                            preset5Image.setVisibility(View.VISIBLE);
                            if(!emptyFileCheck.equals("emptyfile")) {
                                preset5Image.setEnabled(true);
                                preset5Image.setOnClickListener(this::onPreset5Click);
                            }
                            break;
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * The stop button runs startPlayback only when no other player command is pending.
     */
    private void onPlayClick(View view){
        if (actionReady) {
            actionReady = false;
            stopPolling(true);
            startPlayback();
        }
    }

    /**
     * Returning true consumes the touch, so only these handlers act. Lifting the finger unmutes at
     * the saved volume in AppSettings.shuffleMode and swaps the icons.
     */
    private boolean onMuteTouch(View view, MotionEvent event){
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (actionReady)
                stopPolling(true);
        } else if(event.getAction() == MotionEvent.ACTION_UP) {
            if (actionReady) {
                actionReady = false;
                muteButton.setVisibility(View.GONE);
                volumeButton.setVisibility(View.VISIBLE);
                volumeUrl = "http://DDD/setvol?vol=" + AppSettings.shuffleMode + "&mute=" + 0;
                sendVolume();
            }
        }
        return true;
    }

    /**
     * Mirror of onMuteTouch: lifting the finger sends mute=1 at the saved volume and shows the
     * mute icon.
     */
    private boolean onVolumeTouch(View view, MotionEvent event){
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (actionReady)
                stopPolling(true);
        } else if(event.getAction() == MotionEvent.ACTION_UP) {
            if (actionReady) {
                actionReady = false;
                muteButton.setVisibility(View.VISIBLE);
                volumeButton.setVisibility(View.GONE);
                volumeUrl = "http://DDD/setvol?vol=" + AppSettings.shuffleMode + "&mute=" + 1;
                sendVolume();
            }
        }
        return true;
    }

    /**
     * Both player taps pass false to stopPolling, so AppSettings.isSearching keeps its value.
     */
    private void onBpmClick(View view) {
        if (actionReady) {
            actionReady = false;
            stopPolling(false);
            activity.openRda(AppSettings.pinLabel, "BPM");
        }
    }

    /**
     * Does the same as onBpmClick for the separate back-play button.
     */
    private void onBackPlayClick(View view) {
        if (actionReady) {
            actionReady = false;
            stopPolling(false);
            activity.openRda(AppSettings.pinLabel, "BPM");
        }
    }

    /**
     * Each preset image passes its zero-based slot; sendHotKey sends it as slot plus one.
     */
    private void onPreset1Click(View view){
        sendHotKey(0);
    }

    private void onPreset2Click(View view){
        sendHotKey(1);
    }

    private void onPreset3Click(View view){
        sendHotKey(2);
    }

    private void onPreset4Click(View view){
        sendHotKey(3);
    }

    private void onPreset5Click(View view){
        sendHotKey(4);
    }

    /**
     * Runs two 500 ms polls. The first waits for AppSettings.isSessionReady and constructs
     * StopRequestScheduler; the second waits for the flag again, then hides the bar and loading
     * layout, reopens the gate and sets artworkUrl "N". That value keeps stopPolling and
     * onCreateView from showing the bar again.
     */
    private void startPlayback() {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            playingText.setText(R.string.stop);

            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                public void run() {
                    if (AppSettings.isSessionReady) {
                        new StopRequestScheduler();
                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    actionReady = true;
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
            actionReady = true;
        }
    }

    /**
     * Sends the preset as JSON to openRda with mode "HotKey"; slot 2 gives key "3" plus that
     * entry's id and name, with play_type "D". The loading layout is shown here and not hidden by
     * this method. A missing id or name throws from get, and nothing is sent.
     */
    private void sendHotKey(int position) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);

            // Passes false, so AppSettings.isSearching keeps its value while pending polls are
            // cancelled.
            stopPolling(false);
            JSONObject jsonObject = AppSettings.historyItems.getJSONObject(position);

            JSONObject postObject = new JSONObject();
            postObject.put("key", String.valueOf(position + 1));
            postObject.put("rad_id", jsonObject.get("id"));
            postObject.put("rad_name", jsonObject.get("name"));
            postObject.put("play_type", "D");
            String jsonStr = postObject.toString();

            activity.openRda(jsonStr, "HotKey");

        } catch (Exception e) {
        }
    }

    /**
     * Sends the request in volumeUrl, then reads the reply into the volume state. With no request
     * built yet or no server address it only reopens the gate. Otherwise it waits for
     * isSessionReady, sends with a 5000 ms timeout, then waits until the session is ready and
     * AppSettings.serverResponse is non-empty.
     */
    private void sendVolume() {
        try {
            if (volumeUrl == null || AppSettings.serverAddress == null) {
                actionReady = true;
                return;
            }

            stopPolling(true);

            pollHandler = new Handler();
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.isSessionReady) {
                        // The literal DDD in the stored request is replaced by
                        // AppSettings.serverAddress only for this send; volumeUrl itself keeps
                        // DDD.
                        String sendVolumeUrl = volumeUrl.replace("DDD", AppSettings.serverAddress);
                        new HttpRequest(sendVolumeUrl, 5000);

                        pollHandler = new Handler();
                        pollHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppSettings.isSessionReady && !AppSettings.serverResponse.equals("")) {
                                    actionReady = true;
                                    readVolumeStatus();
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
            actionReady = true;
        }
    }

    /**
     * resume=true also clears AppSettings.isSearching. Every call cancels all pending callbacks
     * on the current pollHandler, which saveToPreset in the adapter shares. The player stays
     * hidden while AppSettings.artworkUrl is "N".
     */
    private void stopPolling(boolean resume) {
        try {
            if (resume) {
                AppSettings.isSearching = false;
            }

            if (pollHandler != null)
                pollHandler.removeCallbacksAndMessages(null);

            if(AppSettings.artworkUrl.equals("N")) {
                playerLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads AppSettings.serverResponse as XML: text under vol goes to AppSettings.shuffleMode and
     * text under mute to AppSettings.scanProgress, so "<vol>7</vol><mute>0</mute>" gives 7 and 0.
     * currentTag holds the last start tag seen. A non-numeric value throws and ends parsing, but
     * finally always reopens the gate.
     */
    private void readVolumeStatus() {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(AppSettings.serverResponse));

            int eventType = parser.getEventType();
            String currentTag = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String text;

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentTag = parser.getName();
                        break;

                    case XmlPullParser.TEXT:
                        if (currentTag == null)
                            break;

                        switch (currentTag) {
                            case "vol":
                                text = parser.getText();
                                if (text != null) AppSettings.shuffleMode = Integer.parseInt(text);
                                break;
                            case "mute":
                                text = parser.getText();
                                if (text != null) AppSettings.scanProgress = Integer.parseInt(text);
                                break;
                        }
                        break;
                }
                eventType = parser.next();
            }

            // RemoteCommandSender gets the request as stored, still holding "DDD", and only when
            // AppSettings.multiRoomIps is non-empty.
            if (AppSettings.multiRoomIps.size() > 0) {
                new RemoteCommandSender("vol", volumeUrl);
            }
        } catch (Exception e) {
        } finally {
            actionReady = true;
        }
    }

    /**
     * Turns one preloaded JSON array into location rows off the UI thread: filterLocations keeps
     * the children of the current level, an All row and DAB and HD rows can go first, then one row
     * per location. Each row holds id, name and actions, where actions is bound to the icon view
     * and ends with the row index, so after All and DAB the first location row gets "<name>_2".
     */
    private static class LocationListLoader extends AsyncTask<JSONArray, Void, ArrayList<HashMap<String, String>>> {
        private WeakReference<Activity> activityReference;
        private WeakReference<RadioListFragment2> fragReference;

        private String allLabel;

        LocationListLoader(Activity context, RadioListFragment2 frg) {
            this.activityReference = new WeakReference<>(context);
            this.fragReference = new WeakReference<>(frg);
            // The label is read here on the UI thread, so the activity passed in must be non-null.
            allLabel = activityReference.get().getResources().getString(R.string.all);
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(JSONArray... jsonList) {
            ArrayList<HashMap<String, String>> userList = new ArrayList<>();
            try {
                JSONArray jsonObjects = jsonList[0];
                if (jsonObjects.length() > 0) {
                    JSONArray jsonArray = filterLocations(jsonObjects);

                    HashMap<String, String> map;
                    int index = 0;

                    switch (option) {
                        case "province":
                            // A province list gets an All row only with more than one province
                            // left, and never when the level's value is "230".
                            if (jsonArray.length() > 1) {
                                if (!value.equals("230")) {
                                    map = new HashMap<>();
                                    map.put("id", "all");
                                    map.put("name", allLabel);
                                    map.put("actions", "all_" + index);
                                    userList.add(map);
                                    index++;
                                }
                            }
                            break;
                        case "city":
                            // A city list gets an All row whenever more than one city is left.
                            if (jsonArray.length() > 1) {
                                map = new HashMap<>();
                                map.put("id", "all");
                                map.put("name", allLabel);
                                map.put("actions", "all_" + index);
                                userList.add(map);
                                index++;
                            }
                            break;
                    }

                    if (hasDab) {
                        map = new HashMap<>();
                        map.put("id", "dab");
                        map.put("name", "DAB");
                        map.put("actions", "dab_" + index);
                        userList.add(map);
                        index++;
                    }

                    if (hasHd) {
                        map = new HashMap<>();
                        map.put("id", "hd");
                        map.put("name", "HD");
                        map.put("actions", "hd_" + index);
                        userList.add(map);
                        index++;
                    }

                    // The id comes from loc_id, prov_id or city_id by option. Only loc entries
                    // read total, and optInt gives 0 when it is missing, so such an entry is
                    // dropped; province and city entries keep total 1 and are always listed.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String code = "";
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        int total = 1;

                        switch (option) {
                            case "loc":
                                code = jsonObject.optString("loc_id");
                                total = jsonObject.optInt("total");
                                break;
                            case "province":
                                code = jsonObject.optString("prov_id");
                                break;
                            case "city":
                                code = jsonObject.optString("city_id");
                                break;
                        }

                        String actionName = jsonObject.optString("name");

                        if (total > 0) {
                            map = new HashMap<>();
                            map.put("id", code);
                            map.put("name", actionName);

                            // Ids containing "-999" get the other_ prefix, id "230" gets usa_, and
                            // every other row uses its own name followed by its index.
                            if (code.contains("-999")) {
                                map.put("actions", "other_" + index);
                            } else {
                                if (!code.equals("230")) {
                                    map.put("actions", actionName + "_" + index);
                                } else {
                                    map.put("actions", "usa_" + index);
                                }
                            }
                            userList.add(map);
                            index++;
                        }
                    }
                }
            } catch (Exception e) {
            }
            return userList;
        }

        /**
         * Keeps the entries whose parent id equals value: con_id for a loc list, loc_id for
         * province and prov_id for city. Entries with id "dab" or "hd" set the static flags
         * instead of becoming rows. A province whose id contains "-999" is held back and appended
         * after LocationListFilter runs, so it lands last; otherObj holds the last such match.
         */
        private JSONArray filterLocations(JSONArray jsonArray) throws JSONException {
            JSONObject otherObj = null;

            JSONArray filteredLocations = new JSONArray();
            int arrayLength = jsonArray.length();
            // The static flags are reset and set here on the background thread, before
            // doInBackground reads them to add DAB and HD rows.
            hasDab = hasHd = false;
            for (int i = 0; i < arrayLength; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                String conId = jsonObject.optString("con_id", "");
                String locId = jsonObject.optString("loc_id", "");
                String provId = jsonObject.optString("prov_id", "");
                String cityId = jsonObject.optString("city_id", "");

                switch (option) {
                    case "loc":
                        if (conId.equals(value)) {
                            filteredLocations.put(jsonArray.getJSONObject(i));
                        }
                        break;
                    case "province":
                        if (locId.equals(value)) {
                            switch (provId) {
                                case "dab":
                                    hasDab = true;
                                    break;
                                case "hd":
                                    hasHd = true;
                                    break;
                                default:
                                    if (provId.contains("-999")) {
                                        otherObj = jsonArray.getJSONObject(i);
                                    } else {
                                        filteredLocations.put(jsonArray.getJSONObject(i));
                                    }
                                    break;
                            }

                        }
                        break;
                    case "city":
                        if (provId.equals(value)) {
                            switch (cityId) {
                                case "hd":
                                    hasHd = true;
                                    break;
                                case "dab":
                                    hasDab = true;
                                    break;
                                default:
                                    filteredLocations.put(jsonArray.getJSONObject(i));
                                    break;
                            }
                        }
                        break;
                }
            }

            LocationListFilter locListFilter = new LocationListFilter();
            JSONArray jsonResponse = locListFilter.filter(filteredLocations);

            if(otherObj!=null) {
                jsonResponse.put(otherObj);
            }

            return jsonResponse;
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
            String totalString = null;

            try {
                Activity activity = activityReference.get();
                if (activity == null || activity.isFinishing()) return;

                RadioListFragment2 frg = fragReference.get();
                if (frg == null) return;

                View v = frg.getView();

                totalString = totalLabel + result.size();

                if (v != null) {
                    ListView lv = (ListView) v.findViewById(R.id.lv);
                    LinearLayout ll = (LinearLayout) v.findViewById(R.id.ll_load);

                    BaseAdapter adapter;
                    HashMap<String, String> map;
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();

                    if (result.size() > 0) {
                        adapter = new SimpleAdapter(activity, result, R.layout.list_item,
                                new String[]{"actions","name"},
                                new int[]{R.id.img_icon, R.id.tv_item});

                        // The click handler keeps this result list, so taps map positions to these
                        // rows, not to stationList.
                        lv.setOnItemClickListener((parent, view, position, id) -> openLocation(result, frg, parent, view, position, id));
                        lv.setVisibility(View.VISIBLE);
                    } else {
                        map = new HashMap<>();
                        map.put("name", activity.getResources().getString(R.string.no_data));
                        list.add(map);
                        adapter = new SimpleAdapter(activity, list, R.layout.msg,
                                new String[]{"name"}, new int[]{R.id.tv_msg});
                    }

                    lv.setAdapter(adapter);
                    ll.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                totalString = totalLabel + "0";
            } finally {
                if (actionBar != null) {
                    actionBar.setTitle(actionTitle);
                    actionBar.setSubtitle(totalString);
                }
            }
        }

        /**
         * Builds the child level's bundle: path and value come from the tapped row, the current
         * level becomes pre, and the current pre and upper move down one step. Example: on a
         * province list with value "X", tapping row "X-3" opens option city, from province, value
         * "X-3", pre_value "X".
         */
        private static void openLocation(ArrayList result, RadioListFragment2 frg, AdapterView parent, View view, int position, long id) {
            actionBar.setSubtitle(null);
            // The local value is the tapped row's id; RadioListFragment2.value is the static
            // current level's id.
            String value = (String) ((HashMap) result.get(position)).get("id");
            String actionName = (String) ((HashMap) result.get(position)).get("name");

            if (value == null) value = "";

            Bundle locBundle = new Bundle();
            Fragment frag = new RadioListFragment2();

            locBundle.putString("path", actionName);
            locBundle.putString("value", value);

            switch (option) {
                case "province":
                    locBundle.putString("from", "province");

                    // A "-999" id is mapped to "other" only to pick the branch; the bundle already
                    // holds the original id as value.
                    if (value.contains("-999")) value = "other";

                    switch (value) {
                        // All, DAB, HD and other rows under a province open a station list
                        // straight away, with the parent recorded as a loc level opened from a
                        // continent.
                        case "hd":
                        case "all":
                        case "dab":
                        case "other":
                            locBundle.putString("option", "radio");
                            locBundle.putString("pre_option", "loc");
                            locBundle.putString("pre_from", "continent");
                            break;
                        default:
                            locBundle.putString("option", "city");
                            locBundle.putString("pre_option", option);
                            locBundle.putString("pre_from", from);
                            break;
                    }

                    locBundle.putString("pre_path", locationName);
                    locBundle.putString("pre_value", RadioListFragment2.value);
                    locBundle.putString("upper_option", preOption);
                    locBundle.putString("upper_from", preFrom);
                    locBundle.putString("upper_path", prePath);
                    locBundle.putString("upper_value", preValue);
                    break;
                case "loc":
                    locBundle.putString("option", "province");
                    locBundle.putString("from", "loc");
                    locBundle.putString("pre_option", option);
                    locBundle.putString("pre_from", from);
                    locBundle.putString("pre_path", locationName);
                    locBundle.putString("pre_value", RadioListFragment2.value);
                    break;
                case "city":
                    locBundle.putString("option", "radio");
                    locBundle.putString("from", "city");

                    // Aggregate rows under a city list record their parent as a province level
                    // reached from loc; a single city records a city level reached from province.
                    // handleBack later reads pre_option or pre_from according to this choice.
                    switch (value) {
                        case "hd":
                        case "all":
                        case "dab":
                            locBundle.putString("pre_option", "province");
                            locBundle.putString("pre_from", "loc");
                            break;
                        default:
                            locBundle.putString("pre_option", "city");
                            locBundle.putString("pre_from", "province");
                            break;
                    }

                    locBundle.putString("pre_path", locationName);
                    locBundle.putString("pre_value", RadioListFragment2.value);
                    locBundle.putString("upper_option", preOption);
                    locBundle.putString("upper_from", preFrom);
                    locBundle.putString("upper_path", prePath);
                    locBundle.putString("upper_value", preValue);
                    // Only a station list needs the fourth level, because it sits one step deeper
                    // than any location list.
                    locBundle.putString("top_option", upperOption);
                    locBundle.putString("top_from", upperFrom);
                    locBundle.putString("top_path", upperPath);
                    locBundle.putString("top_value", upperValue);
                    break;
            }

            frag.setArguments(locBundle);
            transaction = frg.getParentFragmentManager().beginTransaction();
            transaction.replace(R.id.fl, frag, "list");
            transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Reads the cached list file off the UI thread, filters it by filterKey, sorts it with
     * RadioListSorter and fills the static stationList with one row per station. It returns "Done"
     * on success and "Error" when the file is missing, fails to parse or reports status NG.
     */
    static class RadioListLoader extends AsyncTask<String, Void, String> {
        private WeakReference<Activity> activityReference;
        private WeakReference<RadioListFragment2> fragReference;

        RadioListLoader(Activity context, RadioListFragment2 frg) {
            this.activityReference = new WeakReference<>(context);
            this.fragReference = new WeakReference<>(frg);
        }

        @Override
        protected String doInBackground(String... sUrl) {
            try {
                File listFile = new File(sUrl[0]);
                if(listFile.exists()) {
                    // Lines are joined without separators, so the JSON must not depend on line
                    // breaks inside string values.
                    FileReader fr = new FileReader(sUrl[0]);
                    BufferedReader bufferedReader = new BufferedReader(fr);
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;

                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }

                    String jsonLine = stringBuilder.toString();
                    fr.close();

                    // An NG status is found by exact text match, spacing included; the file is
                    // deleted so the next open syncs again.
                    if (jsonLine.contains("\"status\" : \"NG\"")) {
                        listFile.delete();
                        return "Error";
                    }else {
                        // stationList is replaced here on the background thread and read by
                        // onPostExecute and RadioAdapter afterwards.
                        stationList = new ArrayList<>();
                        JSONArray jsonArray = new JSONArray(jsonLine);

                        if(!filterKey.equals("")) {
                            jsonArray = filterStations(jsonArray);
                        }

                        RadioListSorter sorter = new RadioListSorter();
                        jsonArray = sorter.sort(jsonArray);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jObj = jsonArray.getJSONObject(i);

                            String lanCode = jObj.optString("lan_code");
                            String radioId = jObj.optString("rad_id");
                            String radioName = jObj.optString("rad_name");
                            String radioEName = jObj.optString("rad_ename");
                            String dabName = jObj.optString("dab_name", "");
                            String genList = jObj.optString("gen_list", "");
                            String provId = jObj.optString("prov_id", "");
                            String cityId = jObj.optString("city_id", "");

                            // In lists of more than 10 stations, the first five after sorting use
                            // rad_ename when it is non-empty and lan_code differs from
                            // AppSettings.langCode. The same five get the ivTop marker in
                            // the adapter. With 12 stations that means indices 0 to 4.
                            if((i<5)&&(jsonArray.length()>10)&&(!radioEName.equals("")) &&
                                    !AppSettings.langCode.equals(lanCode))
                                radioName = radioEName;

                            // In a DAB list a non-empty dab_name replaces the name chosen above.
                            if (value.equals("dab") && !dabName.equals("")) radioName = dabName;

                            HashMap<String, String> radioList = new HashMap<>();
                            radioList.put("id", radioId);
                            radioList.put("name", radioName);
                            radioList.put("gen_list", genList);
                            radioList.put("prov_id", provId);
                            radioList.put("city_id", cityId);
                            // The full station JSON is kept so row taps and the dialog's Play
                            // action can pass it to openRda.
                            radioList.put("data", jObj.toString());
                            stationList.add(radioList);
                        }

                        return "Done";
                    }
                }
            } catch (Exception e) {
            }

            return "Error";
        }

        /**
         * DAB and HD lists keep stations by set membership of rad_type, and under a city list also
         * require prov_id to equal filterValue unless filterValue contains "230-". Other keys keep
         * stations whose field equals filterValue exactly. A prov_id filter whose value contains
         * "230-" matches every station, as the per-province file is already limited.
         */
        private JSONArray filterStations(JSONArray jsonArray) throws JSONException {
            List<JSONObject> filteredStations = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject station = jsonArray.getJSONObject(i);
                String stationValue = station.optString(filterKey, "");

                switch (filterKey) {
                    case "dab":
                        String radType = station.optString("rad_type","");
                        if(radType.equals("1")||radType.equals("3")||radType.equals("5")||radType.equals("7")||radType.equals("9")||
                                radType.equals("13")||radType.equals("15")) {
                            if(from.equals("city")&&!station.optString("prov_id","").equals(filterValue)&&!filterValue.contains("230-")){
                                continue;
                            }
                            filteredStations.add(jsonArray.getJSONObject(i));
                        }
                        continue;
                    case "hd":
                        radType = station.optString("rad_type","");
                        if(radType.equals("8")||radType.equals("10")||radType.equals("11")||radType.equals("12")||radType.equals("13")||
                                radType.equals("14")) {
                            if(from.equals("city")&&!station.optString("prov_id","").equals(filterValue)&&!filterValue.contains("230-")){
                                continue;
                            }
                            filteredStations.add(jsonArray.getJSONObject(i));
                        }
                        continue;
                    case "prov_id":
                        if(filterValue.contains("230-"))
                            stationValue = filterValue;

                }

                // Only reached for non-DAB, non-HD keys, because those two cases end each pass
                // with continue.
                if (stationValue.equals(filterValue)) {
                    filteredStations.add(jsonArray.getJSONObject(i));
                }
            }

            // Convert the filtered list back to JSONArray
            return new JSONArray(filteredStations);
        }

        @Override
        protected void onPostExecute(String result) {
            String totalString = null;

            Activity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) return;

            RadioListFragment2 frg = fragReference.get();
            View v = frg != null ? frg.getView() : null;

            try {
                // The count is taken from the static stationList even for an "Error" result.
                totalString = totalLabel + stationList.size();
                if (v != null) {
                    ListView lv = (ListView) v.findViewById(R.id.lv);
                    LinearLayout ll = (LinearLayout) v.findViewById(R.id.ll_load);

                    BaseAdapter adapter;
                    HashMap<String, String> map;
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();

                    if (result.equals("Error")) {
                        map = new HashMap<>();
                        map.put("name", activity.getResources().getString(R.string.error));
                        list.add(map);
                        adapter = new SimpleAdapter(activity, list, R.layout.msg,
                                new String[]{"name"}, new int[]{R.id.tv_msg});
                        lv.setAdapter(adapter);
                    } else {
                        if (stationList.size() > 0) {
                            // Station rows use RadioAdapter; an empty result after filtering shows
                            // a single no-data row.
                            adapter = new RadioAdapter(activity, lv, stationList);
                        } else {
                            map = new HashMap<>();
                            map.put("name", activity.getResources().getString(R.string.no_data));
                            list.add(map);
                            adapter = new SimpleAdapter(activity, list, R.layout.msg,
                                    new String[]{"name"}, new int[]{R.id.tv_msg});
                        }

                        lv.setAdapter(adapter);
                        lv.setVisibility(View.VISIBLE);
                    }

                    ll.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                totalString = totalLabel + "0";
            }  finally {
                actionBar.setSubtitle(totalString);
            }
        }

        /**
         * Binds station rows to item_radio: builds genre and location lines, marks the first five
         * rows of lists longer than ten with ivTop, and loads each logo from "<id>.png". Late
         * logos reach the row through setLogo, which finds the image by its id tag. Taps play,
         * while a long press or the more icon opens the action dialog.
         */
        private static class RadioAdapter extends BaseAdapter {
            private LayoutInflater inflater;
            private Activity activity;
            private ListView lv;
            private RadioLogoLoader imageLoader;
            private ArrayList<HashMap<String, String>> data;

            private RadioAdapter(Activity context, ListView listView, ArrayList<HashMap<String, String>> items) {
                activity = context;
                inflater = LayoutInflater.from(context);
                lv = listView;
                data = items;

                imageLoader = new RadioLogoLoader();
            }

            @Override
            public int getCount() {
                return data.size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                RadioViewHolder holder;

                try {
                    HashMap<String, String> map = data.get(position);
                    String id = map.get("id");
                    String name = map.get("name");
                    String genreList = map.get("gen_list");
                    String provId = map.get("prov_id");
                    String cityId = map.get("city_id");
                    String jsonData = map.get("data");
                    int lastItemId = data.size();
                    String fileName = id + ".png";

                    String genres = "";
                    String location = "";
                    String country = "";
                    String province = "";
                    String city = "";

                    // gen_list is split on commas and each id resolved to a name, so "a,b" becomes
                    // name(a) + " / " + name(b).
                    if(genreList!=null) {
                        String[] genArray = genreList.split(",");
                        for (String gen : genArray) {
                            if(genres.equals("")){
                                genres = new GenreNameResolver().getName(gen);
                            }else {
                                genres += " / " + new GenreNameResolver().getName(gen);
                            }
                        }
                        genres = genres.trim();
                    }

                    // No country name is resolved when countryId is "197", leaving the country
                    // part empty.
                    if(!countryId.equals("197")) country = new LocationNameResolver().getName(countryId);

                    if(provId!=null) province = new ProvinceNameResolver().getName(provId);

                    if(cityId!=null) city = new CityNameResolver().getName(cityId);

                    // Aggregate lists show "city, country" and others "province, country"; either
                    // falls back to the country alone when the first part is empty or equals it.
                    switch (value){
                        case "all":
                        case "dab":
                        case "hd":
                            if(!city.equals("")&&!city.equals(country)){
                                location = city + ", " + country;
                            }else{
                                location = country;
                            }
                            break;
                        default:
                            if(!province.equals("")&&!province.equals(country)){
                                location = province + ", " + country;
                            }else{
                                location = country;
                            }
                            break;
                    }

                    // Lists reached from a province level override that: aggregate rows use "city,
                    // province", and other rows show only the country for "-999" values or when
                    // the province equals the country.
                    if(from.equals("province")){
                        switch (value){
                            case "all":
                            case "dab":
                            case "hd":
                                if(!city.equals("")&&!city.equals(province)){
                                    location = city + ", " + province;
                                }else{
                                    location = province;
                                }
                                break;
                            default:
                                if(value.contains("-999")||province.equals(country)){
                                    location = country;
                                }else{
                                    location = province + ", " + country;
                                }
                                break;
                        }
                    }

                    // Text sizes are set only when a row is first inflated; recycled rows keep the
                    // sizes chosen from AppSettings.serverHost then.
                    if (v == null) {
                        v = inflater.inflate(R.layout.item_radio, parent, false);
                        holder = new RadioViewHolder();
                        holder.iv = (ImageView) v.findViewById(R.id.img_logo);
                        holder.ivTop = (ImageView) v.findViewById(R.id.iv_top);
                        holder.tv = (MarqueeText) v.findViewById(R.id.mt_radio);
                        holder.tvLoc = (TextView) v.findViewById(R.id.tv_loc);
                        holder.tvGen = (TextView) v.findViewById(R.id.tv_gen);
                        holder.ivMore = (ImageView) v.findViewById(R.id.iv_more);

                        switch (AppSettings.serverHost){
                            case "1.5":
                                holder.tv.setTextSize(11);
                                holder.tvLoc.setTextSize(10);
                                holder.tvGen.setTextSize(10);
                                break;
                            case "1.42":
                            case "1.40":
                                holder.tv.setTextSize(12);
                                holder.tvLoc.setTextSize(10);
                                holder.tvGen.setTextSize(10);
                                break;
                            case "1.35":
                                holder.tv.setTextSize(12);
                                holder.tvLoc.setTextSize(11);
                                holder.tvGen.setTextSize(11);
                                break;
                            case "1.3":
                                holder.tv.setTextSize(13);
                                holder.tvLoc.setTextSize(11);
                                holder.tvGen.setTextSize(11);
                                break;
                            case "1.2":
                                holder.tv.setTextSize(15);
                                holder.tvLoc.setTextSize(12);
                                holder.tvGen.setTextSize(12);
                                break;
                            case "1.15":
                                holder.tv.setTextSize(14);
                                holder.tvLoc.setTextSize(12);
                                holder.tvGen.setTextSize(12);
                                break;
                            case "1.19":
                                holder.tvLoc.setTextSize(12);
                                holder.tvGen.setTextSize(12);
                                break;
                        }

                        // With 12 stations rows 0 to 4 show the marker; with 10 or fewer none do.
                        if((lastItemId>10)&&(position<5))
                            holder.ivTop.setVisibility(View.VISIBLE);

                        v.setTag(holder);
                    } else {
                        holder = (RadioViewHolder) v.getTag();
                        // A recycled row may come from a marked position, so the marker is hidden
                        // before the rule is applied again.
                        holder.ivTop = (ImageView) v.findViewById(R.id.iv_top);
                        holder.ivTop.setVisibility(View.GONE);
                        if((lastItemId>10)&&(position<5))
                            holder.ivTop.setVisibility(View.VISIBLE);
                    }

                    String finalName = name;
                    holder.tv.setText(finalName);

                    if(!location.equals("")) {
                        holder.tvLoc.setText(location);
                        holder.tvLoc.setVisibility(View.VISIBLE);
                    } else {
                        holder.tvLoc.setVisibility(View.GONE);
                    }

                    if(!genres.equals("")) {
                        holder.tvGen.setText(genres);
                        holder.tvGen.setVisibility(View.VISIBLE);
                    } else {
                        holder.tvGen.setVisibility(View.GONE);
                    }

                    String finalId = id;
                    String finalJsonData = jsonData;

                    holder.ivMore.setOnClickListener(view -> showActionDialog(finalId, finalName, finalJsonData));

                    // The image is tagged with the station id so setLogo can find it later; a
                    // recycled row gets the new id, and a late logo for a scrolled-away station
                    // finds no view.
                    holder.iv.setTag(id);

                    // A row tap plays the station by passing its full JSON to openRda with an
                    // empty mode; a long press moves focus to the marquee text and opens the
                    // dialog.
                    v.setOnClickListener(v1 -> ((ListActivity) activity).openRda(finalJsonData,""));
                    v.setOnLongClickListener(v12 -> {
                        holder.tv.requestFocus();
                        showActionDialog(finalId, finalName, finalJsonData);
                        return true;
                    });

                    // A non-null return is shown at once; otherwise the default artwork is shown
                    // and setLogo applies any bitmap that reaches the callback.
                    Bitmap logo = imageLoader.load(fileName, (bitmap, url) -> setLogo(finalId, bitmap, url),
                            AppSettings.listOffset, AppSettings.listLimit);

                    if (logo != null) {
                        holder.iv.setImageBitmap(logo);
                    } else {
                        holder.iv.setImageBitmap(AppSettings.defaultArtwork);
                    }
                } catch (Exception e) {
                }

                return v;
            }

            private void dismissDialog(Dialog dialog, View v) {
                dialog.dismiss();
            }

            private void onPlayAction(String finalJsonData, Dialog dialog, View v) {
                ((ListActivity) activity).openRda(finalJsonData,"");
                dialog.dismiss();
            }

            private void onPresetAction(String finalId, String finalName,Dialog dialog, View v) {
                saveToPreset(finalId, finalName);
                dialog.dismiss();
            }

            /**
             * The dialog cannot be cancelled by back or an outside tap, so only the close icon,
             * Play or Add preset dismisses it.
             */
            private void showActionDialog(String finalId, String finalName, String finalJsonData) {
                final Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                View diaLayout = View.inflate(activity, R.layout.actions, null);

                TextView tvActHeader = (TextView) diaLayout.findViewById(R.id.tv_act_title);
                TextView tvAct1 = (TextView) diaLayout.findViewById(R.id.tv_act1);
                TextView tvAct2 = (TextView) diaLayout.findViewById(R.id.tv_act2);
                ImageView ivClose = (ImageView) diaLayout.findViewById(R.id.iv_close);

                tvActHeader.setText(finalName);
                tvAct2.setVisibility(View.VISIBLE);

                ivClose.setOnClickListener(v -> dismissDialog(dialog, v));

                tvAct1.setText(R.string.play);
                tvAct1.setOnClickListener(v -> onPlayAction(finalJsonData, dialog, v));
                tvAct2.setText(R.string.preset_add);
                tvAct2.setOnClickListener(v -> onPresetAction(finalId, finalName, dialog, v));

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(diaLayout);
                dialog.setCancelable(false);
                dialog.show();
            }

            /**
             * Ignores a null bitmap and a row that is no longer in the list, so the default
             * artwork stays.
             */
            private void setLogo(String id, Bitmap bitmap, String url) {
                ImageView iv = (ImageView) lv.findViewWithTag(id);
                if (iv != null) {
                    if (bitmap != null) {
                        iv.setImageBitmap(bitmap);
                    }
                }
            }

            /**
             * Writes the shared static pollHandler, so any stopPolling call in the fragment
             * cancels a pending save. After 100 ms it waits for isSessionReady, sends SaveGlobeIR
             * with the id, the URI-encoded name and pos=0 with a 30000 ms timeout, then waits for
             * the flag again before reading the reply.
             */
            private void saveToPreset(String sid, String name) {
                try {
                    pollHandler = new Handler();
                    pollHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (AppSettings.isSessionReady) {
                                String addPregsetUrl = "http://" + AppSettings.serverAddress + "/SaveGlobeIR?sid=" + sid + "&name=" + android.net.Uri.encode(name) + "&pos=0";
                                new HttpRequest(addPregsetUrl, 30000);
                                pollHandler = new Handler();
                                pollHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        if (AppSettings.isSessionReady) {
                                            addPreset();
                                        } else {
                                            pollHandler.postDelayed(this, 500);
                                        }
                                    }
                                }, 500);
                            } else {
                                pollHandler.postDelayed(this, 500);
                            }
                        }
                    }, 100);
                } catch (Exception e) {
                }
            }

            /**
             * Starts from the whole response text and replaces it with the text under rt or reson,
             * whichever comes last. "OK" shows the added toast and "EXIST" the already-present
             * one; anything else, including a reply with neither tag, shows the failure toast, and
             * a parse error shows it too.
             */
            private void addPreset() {
                String resultError = AppSettings.serverResponse;
                try {
                    XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                    xmlFactoryObject.setNamespaceAware(true);
                    XmlPullParser myParser = xmlFactoryObject.newPullParser();
                    myParser.setInput(new StringReader(resultError));
                    int event = myParser.getEventType();

                    String currentTag = null;

                    while (event != XmlPullParser.END_DOCUMENT) {
                        String text;

                        switch (event) {
                            case XmlPullParser.START_TAG:
                                currentTag = myParser.getName();
                                break;
                            case XmlPullParser.TEXT:
                                if (currentTag == null)
                                    break;

                                switch (currentTag) {
                                    case "rt":
                                        text = myParser.getText();
                                        if (text != null)
                                            resultError = text;
                                        break;

                                    case "reson":
                                        text = myParser.getText();
                                        if (text != null)
                                            resultError = text;
                                        break;
                                }
                                break;
                        }

                        event = myParser.next();
                    }
                } catch (Exception e) {
                    Toast toast = Toast.makeText(activity, R.string.add_fail, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }

                Toast toast;
                switch (resultError) {
                    case "OK":
                        toast = Toast.makeText(activity, R.string.preset_add, Toast.LENGTH_SHORT);
                        toast.show();
                        break;
                    case "EXIST":
                        toast = Toast.makeText(activity, R.string.preset_exist, Toast.LENGTH_SHORT);
                        toast.show();
                        break;
                    default:
                        toast = Toast.makeText(activity, R.string.add_fail, Toast.LENGTH_SHORT);
                        toast.show();
                        break;
                }
            }

            private static class RadioViewHolder {
                ImageView iv = null;
                MarqueeText tv = null;
                TextView tvLoc = null;
                TextView tvGen = null;
                ImageView ivTop = null;
                ImageView ivMore = null;
            }
        }
    }

    /**
     * Cancels the sync watcher so it cannot call retryLoad on a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (updateHandler != null)
            updateHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Rebuilds the parent level as a new instance: a continent list goes back to the browse menu,
     * a loc list to the continent list, and deeper levels take option from from, path and value
     * from pre, and shift upper to pre and top to upper. Example: an All station list under a city
     * list gets option city, from taken from preOption "province", and value from preValue. Any
     * failure returns to the home fragment.
     */
    @Override
    public void handleBack() {
        try {
            transaction = getParentFragmentManager().beginTransaction();
            Fragment listFragment=new RadioListFragment2();
            Bundle bundle = new Bundle();

            switch (option) {
                case "continent":
                    Fragment menuFragment=new RadioBrowseFragment();
                    transaction.replace(R.id.fl, menuFragment, "menu");
                    // This fragment is removed explicitly as well as replaced in the container.
                    transaction.remove(this);
                    break;
                case "loc":
                    bundle.putString("option","continent");
                    bundle.putString("path",activity.getResources().getString(R.string.location));

                    listFragment.setArguments(bundle);
                    transaction.replace(R.id.fl, listFragment, "list");
                    break;
                default:
                    bundle.putString("option",from);

                    // Aggregate station lists stored the parent's kind in pre_option, so the
                    // parent's from comes from preOption; other levels keep it in preFrom.
                    switch (value) {
                        case "all":
                        case "dab":
                        case "hd":
                            bundle.putString("from",preOption);
                            break;
                        default:
                            bundle.putString("from",preFrom);
                            break;
                    }

                    bundle.putString("path",prePath);
                    bundle.putString("value",preValue);
                    bundle.putString("pre_option",upperOption);
                    bundle.putString("pre_from",upperFrom);
                    bundle.putString("pre_path",upperPath);
                    bundle.putString("pre_value",upperValue);
                    bundle.putString("upper_option",topOption);
                    bundle.putString("upper_from",topFrom);
                    bundle.putString("upper_path",topPath);
                    bundle.putString("upper_value",topValue);
                    listFragment.setArguments(bundle);
                    transaction.replace(R.id.fl, listFragment, "list");
                    break;
            }

            transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);
            // Going back also adds a back-stack entry, so each step back becomes another forward
            // entry.
            transaction.addToBackStack(null);
            transaction.commit();
        } catch (Exception e) {
            activity.showHomeFragment();
        }
    }
}
