/*
 * Shows the radio browse screen: a four-entry category menu or, when a "file" argument is given, a
 * station list read from a JSON file on a background task. Picking a category or searching
 * replaces the child container R.id.fl, and handleBack walks back through those children. A mini
 * player (stop, mute/volume buttons, seek bar) and up to five preset buttons send device commands;
 * each command waits for AppSettings.isSessionReady by re-posting a Handler runnable every 500 ms,
 * then reads the reply from AppSettings.serverResponse. The static uiReady flag blocks a second
 * command while one runs, and static fields are shared by every instance, including nested ones.
 */
package air.net.mediayou.AirMusicControlApp;

import air.net.mediayou.AirMusicControlApp.rda.CityNameResolver;
import air.net.mediayou.AirMusicControlApp.rda.GenreNameResolver;
import air.net.mediayou.AirMusicControlApp.rda.LocationNameResolver;
import air.net.mediayou.AirMusicControlApp.rda.ProvinceNameResolver;
import air.net.mediayou.AirMusicControlApp.rda.RadioListSorter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * openCategory nests new instances of this same class inside R.id.fl, so one class serves both the
 * category menu and a station list, and the parent and child read and write the same static
 * fields.
 */
public class RadioBrowseFragment extends Fragment implements BackNavigable
{
                           
    /**
     * Inflated in onCreateView and used for every findViewById in onActivityCreated, so
     * onCreateView must run first.
     */
    private View rootView;
    
    /**
     * Replaced by a new Handler at each polling step; cancelPolling removes pending callbacks only
     * from the Handler this field holds at that moment.
     */
    private Handler pollHandler;
    /**
     * Host activity, cast in onActivityCreated; it supplies openRda, goHome and the context for
     * the category adapter.
     */
    private ListActivity listActivity;
    /**
     * Static and shared by all instances; each user begins a fresh transaction, stores it here and
     * commits it at once.
     */
    private static FragmentTransaction fragmentTransaction;
    
    /**
     * One home-menu press is honoured per activation: onActivityCreated sets this flag and
     * onOptionsItemSelected consumes it before calling handleBack.
     */
    private static boolean homeMenuPending;
    
    /**
     * Gate for device commands: handlers check it, set it false when a command starts, and the
     * polling or parsing code sets it true when done or on failure. Being static, one running
     * command blocks the controls of every instance.
     */
    private static boolean uiReady;
    
    private ListView radioListView;
    
    private LinearLayout loadingLayout;
      
    private androidx.appcompat.app.ActionBar actionBar;
    
    private LinearLayout searchLayout;
    private LinearLayout playerLayout;
    private LinearLayout presetsLayout;
    
    private EditText searchInput;
    
    private ImageButton stopButton;
    private ImageButton muteButton;
    private ImageButton volumeButton;
    private ImageButton backPlayButton;
    
    private InputMethodManager inputMethodManager;
    
    private SeekBar volumeSeekBar;
    
    private TextView nowPlayingText;
    
    /**
     * Four labels built in loadCategories; openCategory indexes them by the clicked row position,
     * so position 2 yields the location label.
     */
    private String[] categoryNames;
    private ImageView presetImageFive;
    private ImageView presetImageFour;
    private ImageView presetImageOne;
    private ImageView presetImageThree;
    private ImageView presetImageTwo;
    
    /**
     * Path of the JSON station file this instance lists; "" means the category menu. handleBack
     * tests it to decide whether to return to the menu.
     */
    private static String currentFile;
    
    // Volume URL template; "DDD" is replaced by the device address before sending.
    private static String volumeCommand;
    
    /**
     * Filled on the loader's background thread and replaced by a new list on each load; the
     * station adapter keeps a reference to the list it was given.
     */
    private static ArrayList<HashMap<String, String>> radioList;
    
    /**
     * Emptying the text triggers afterTextChanged with length 0, which hides the send and reset
     * icons.
     */
    private void onClearSearchClick(View view) {
        searchInput.setText("");
        searchInput.clearFocus();
    }
    
    /**
     * An empty keyword keeps focus in the field, forces the keyboard and shows a prompt toast.
     * Otherwise, if the gate is open, it closes it, shows the loading layout and puts a
     * SearchFragment with "key" and "from" arguments into R.id.fl. The keyboard is hidden whether
     * or not the gate was open.
     */
    private void searchRadio(String keyword) {
        
        try {
                        
            // Callers trim first, so input of only spaces arrives here as "" and takes this
            // branch.
            if (keyword.equals("")) {
                searchInput.requestFocus();
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
                
                Toast toast = Toast.makeText(listActivity.getApplicationContext(), this.getResources().getString(R.string.input_enter), Toast.LENGTH_SHORT);
                toast.show();
                
            } else {
                                
                // When another command holds the gate, no search starts, but the keyboard is still
                // hidden below.
                if(uiReady) {
                    
                    uiReady = false;
                    
                    loadingLayout.setVisibility(View.VISIBLE);
                    
                    Bundle bundle = new Bundle();
                    bundle.putString("key", keyword);
                    bundle.putString("from", "RDA");
                                    
                    Fragment fragment = new SearchFragment();
                    fragment.setArguments(bundle);
                    fragmentTransaction = getChildFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.fl, fragment);
                    // Added to the back stack so a back press removes the search results and shows
                    // this list again.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
        
                }
                
                if(inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                }
            }
                              
        } catch (Exception e) {
             
             // Any failure reopens the gate and hides the loading layout so the screen stays
             // usable.
             uiReady = true;
             
             loadingLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Reads the file named by the first argument off the UI thread, fills radioList and returns
     * "Done" or "Error"; onPostExecute then binds the list on the UI thread. The weak references
     * let the activity and fragment be collected while the task runs, and onPostExecute skips its
     * work if either is gone.
     */
    static class RadioListLoader extends AsyncTask<String, Void, String> {

        private WeakReference<Activity> contextReference;
        private WeakReference<RadioBrowseFragment> fragmentReference;
                
        RadioListLoader(Activity context, RadioBrowseFragment fragment)
        {
            contextReference = new WeakReference<>(context);
            fragmentReference = new WeakReference<>(fragment);
        }
        
        protected String doInBackground(String... tags)
        {
            // Stays "Error" when the file reports NG status or when reading or parsing throws,
            // since the catch block leaves it unchanged.
            String result = "Error";
            
            try {
                
                String fileName = tags[0];
                
                FileReader fileReader = new FileReader(fileName);
                
                BufferedReader reader = new BufferedReader(fileReader);
   
                String line = null;
                StringBuilder sb = new StringBuilder();
               
                // readLine drops line breaks, so the lines are joined with no separator; the JSON
                // parser does not need them.
                while ((line=reader.readLine())!= null) {    
                    sb.append(line);  
                }  
   
                String data = sb.toString();
                
                fileReader.close();
                
                // Matches only this exact text, spaces included; on a match the file is deleted
                // and the result stays "Error".
                if(data.contains("\"status\" : \"NG\"")) {
                    
                    File delete = new File(fileName);
                    
                    delete.delete();
                    
                } else {
                    
                    // Assigned before parsing, so a parse failure leaves radioList empty or partly
                    // filled while the result is "Error".
                    radioList = new ArrayList<>();
                    
                    JSONArray jsonData = new JSONArray(data);
                    
                    RadioListSorter radioListSorter = new RadioListSorter();
                    
                    // Rows appear in the order RadioListSorter returns, not the file's order.
                    JSONArray sortedData = radioListSorter.sort(jsonData);
                    
                    JSONObject jsonObject;
                    HashMap<String, String> hashMap;
                    
                    String langCode;
                    
                    String radioId;
                    String radioCnName;
                    String radioEnName;
                    String radioLocId;
                    String radioProvId;
                    String radioCityId;
                    String radioGenList;
                    String radioPlayType;
                    
                    String radioName;
                    
                    for(int i = 0; i < sortedData.length(); i++) {
                        
                        jsonObject = sortedData.getJSONObject(i);
                                
                        // optString returns "" for a missing key, so a station without lan_code
                        // falls through to rad_ename below.
                        langCode = jsonObject.optString("lan_code");
                        
                        radioId = jsonObject.optString("rad_id");
                        radioCnName = jsonObject.optString("rad_name");
                        radioEnName = jsonObject.optString("rad_ename");
                        radioLocId = jsonObject.optString("loc_id", "");
                        radioProvId = jsonObject.optString("prov_id", "");
                        radioCityId = jsonObject.optString("city_id", "");
                        radioGenList = jsonObject.optString("gen_list", "");
                        // Missing optional keys become "" and a missing play_type becomes "N", so
                        // every row map holds non-null values for these keys.
                        radioPlayType = jsonObject.optString("play_type", "N");
                        
                        // rad_name is used when lan_code equals AppSettings.langCode;
                        // otherwise rad_ename is used.
                        if(AppSettings.langCode.equals(langCode)) {
                            radioName = radioCnName;
                        } else {
                            radioName = radioEnName;
                        }
 
                        hashMap = new HashMap<>();
                        
                        hashMap.put("id", radioId);
                        hashMap.put("name", radioName);
                        hashMap.put("loc_id", radioLocId);
                        hashMap.put("prov_id", radioProvId);
                        hashMap.put("city_id", radioCityId);
                        hashMap.put("gen_list", radioGenList);
                        hashMap.put("play_type", radioPlayType);
                        // The whole station object is kept as JSON text; row clicks and the Play
                        // action pass it unchanged to openRda.
                        hashMap.put("data", jsonObject.toString());
                        
                        radioList.add(hashMap);
                    }
                    
                    result = "Done";
                }
                
            } catch(Exception e) {
                
            }
            
            return result;
        }
        
        /**
         * Runs on the UI thread; it returns early when the activity is finishing or gone, when the
         * fragment was collected, or when its view has been destroyed.
         */
        protected void onPostExecute(String result)
        {
            Activity context;
            
            context = contextReference.get();
            
            if (context == null || context.isFinishing()) {
                return;
            }
            
            RadioBrowseFragment fragment = fragmentReference.get();
            
            if(fragment == null) {
                return;
            }
            
            // getView is null once the fragment's view is destroyed, for example after the user
            // navigated away during loading.
            View fragmentView = fragment.getView();
            
            if(fragmentView == null) {
                return;
            }
            
            try {
                
                ListView rv = fragmentView.findViewById(R.id.lv); 
                LinearLayout ll = fragmentView.findViewById(R.id.ll_load); 
                  
                SimpleAdapter adapter;
               
                HashMap<String, String> ht;
                ArrayList<HashMap<String, String>> radios = new ArrayList<>();
            
                // A failed load shows one row with the error string through a plain SimpleAdapter
                // instead of the station adapter.
                if (result.equals("Error")) {
                    
                    ht = new HashMap<>();
                    ht.put("name", context.getResources().getString(R.string.error));
                    radios.add(ht);
                    
                    adapter = new SimpleAdapter(context, radios, R.layout.list_data, new String[]{"name"}, new int[]{R.id.tv_data});
                    rv.setAdapter(adapter);
                                            
                } else {
                    
                    // An empty but valid file also ends as the single error row.
                    if (radioList.size() > 0) {
                        
                        rv.setAdapter(new RadioListAdapter(context, rv, radioList));
                    
                        rv.setVisibility(View.VISIBLE);
                        
                    } else {
                        
                        ht = new HashMap<>();
                        ht.put("name", context.getResources().getString(R.string.error));
                        radios.add(ht);
                        
                        adapter = new SimpleAdapter(context, radios, R.layout.list_data, new String[]{"name"}, new int[]{R.id.tv_data});
                        rv.setAdapter(adapter);
                    }
                }
               
                // Reached on every path that does not throw, so the loading layout is hidden
                // whether the list or the error row is shown.
                ll.setVisibility(View.GONE);
                
            } catch(Exception e) {
                
            }
        }

        /**
         * Builds one row per station map: it resolves location and genre names on each bind, loads
         * logos through RadioLogoLoader, and offers Play and Add preset actions in a dialog.
         * Preset saving uses its own Handler polling on AppSettings.isSessionReady.
         */
        private static class RadioListAdapter extends BaseAdapter
        {
            private Activity activity;
            private LayoutInflater inflater;
            private Handler delayHandler;
            private ListView listView;
            private ArrayList<HashMap<String, String>> radios;
            private RadioLogoLoader radioLogoLoader;
            
            private RadioListAdapter(Activity context,
                    ListView rv,
                    ArrayList<HashMap<String, String>> stations) {
                
                activity = context;
                inflater = LayoutInflater.from(activity);
                listView = rv;
                radios = stations;
                radioLogoLoader = new RadioLogoLoader();
            }
            
            public int getCount() {
                return radios.size();
            }

            /**
             * Returns null; getView reads radios by position instead of going through this method.
             */
            public Object getItem(int i) {
                return null;
            }

            public long getItemId(int i) {
                return 0;
            }
            
            
            /**
             * Cached on the row view with setTag so a recycled row skips the findViewById lookups.
             */
            private static class RadioItemHolder
            {
               MarqueeText titleText;
               ImageView logoView;
               ImageView moreButton;
               TextView locationText;
               TextView genreText;
            }
            
            /**
             * Each bind resolves names again and rebinds listeners, because a recycled view may
             * have shown a different station. Any exception is swallowed and the view passed in is
             * returned as is.
             */
            public View getView(final int position, View view, ViewGroup parent) {
            
                try {
                    
                    RadioItemHolder holder;
                    
                    HashMap<String, String> hashMap = radios.get(position);
                    
                    String radioId = hashMap.get("id");
                    String radioName = hashMap.get("name");
                    
                    String radioLocationId = hashMap.get("loc_id");
                    String radioProvId = hashMap.get("prov_id");
                    String radioCityId = hashMap.get("city_id");
                    String radioGenreList = hashMap.get("gen_list");
                    
                    final String radioData = hashMap.get("data");
                    
                    String fileId = radioId + ".png";
                    
                    String radioLocation = "";
                    
                    String radioProvince = "";
                    String radioCity = "";
                    
                    String radioGenreCn = "";
                    String radioGenre = "";
                    
                    LocationNameResolver locationNameResolver; 
                    ProvinceNameResolver provinceNameResolver;
                    CityNameResolver cityNameResolver;
                    
                    // Each resolver runs only when the row map holds the key; the loader fills
                    // these keys with "" when the file lacks them.
                    if(radioLocationId != null) {
                        locationNameResolver = new LocationNameResolver();
                        radioLocation = locationNameResolver.getName(radioLocationId);
                    }
                    
                    if(radioProvId != null) {
                        provinceNameResolver = new ProvinceNameResolver();
                        radioProvince = provinceNameResolver.getName(radioProvId);
                    }
                    
                    if(radioCityId != null) {
                        cityNameResolver = new CityNameResolver();
                        radioCity = cityNameResolver.getName(radioCityId);
                    }
                    
                    // Join city, province and location, skipping parts that repeat.
                    if(radioCity.equals("")) {
                        
                        if(!radioProvince.equals(radioLocation)) {
                            // With no city, province "P" and location "L" give "P, L"; when the
                            // province equals the location only the location is shown.
                            radioLocation = radioProvince + ", " +radioLocation;
                        }
                        
                    } else {
                        
                        // Traces: city "C", province "P", location "L" gives "C, P, L"; city and
                        // province both "C" gives "C, L"; all three "X" fails the test and stays
                        // "X".
                        if(!radioProvince.equals(radioLocation) || !radioCity.equals(radioLocation)) {
                            if(radioCity.equals(radioProvince)) {
                                radioLocation = radioProvince + ", " + radioLocation;
                            } else {
                                radioLocation = radioCity + ", " + radioProvince + ", " + radioLocation;
                            }
                        }
                    }
                      
                    if(radioGenreList != null) {
                        
                        // Ids are comma separated; "3,7" becomes the name for 3, " / ", then the
                        // name for 7. While the text so far is empty, the next name replaces it,
                        // so empty names at the start leave no leading separator.
                        String[] genreIds = radioGenreList.split(",");
                        
                        GenreNameResolver genreNameResolver;
                        
                        for(String genreId: genreIds) {
                                                        
                            if(radioGenreCn.equals("")) {
                                genreNameResolver = new GenreNameResolver();
                                radioGenreCn = genreNameResolver.getName(genreId);
                            } else {
                                genreNameResolver = new GenreNameResolver();
                                radioGenreCn+=" / " + genreNameResolver.getName(genreId);
                            }
                        }
                        
                        // Trimming gives "" when no genre names resolved, and then the genre line
                        // is hidden below.
                        radioGenre=radioGenreCn.trim();
                    }
                    
                    // Font sizes are set only when a row is first inflated and then travel with
                    // the recycled view; a serverHost value that matches no case keeps the
                    // layout's sizes.
                    if (view == null)
                    {
                        view = inflater.inflate(R.layout.item_radio, parent, false);
                        
                        holder = new RadioItemHolder();
                        
                        holder.logoView = view.findViewById(R.id.img_logo);
                        holder.titleText =  view.findViewById(R.id.mt_radio);
                        holder.locationText =  view.findViewById(R.id.tv_loc);
                        holder.genreText =  view.findViewById(R.id.tv_gen);
                        holder.moreButton = view.findViewById(R.id.iv_more);
                        
                        switch (AppSettings.serverHost) {
                        
                            case "1.35":
                                                                
                                holder.titleText.setTextSize(12);
                                holder.locationText.setTextSize(11);
                                holder.genreText.setTextSize(11);
                            
                            break;
                            
                            case "1.40":
                            case "1.42":
                                
                                holder.titleText.setTextSize(12);
                                holder.locationText.setTextSize(10);
                                holder.genreText.setTextSize(10);
                                
                            break;
                                
                            case "1.3":
                                
                                holder.titleText.setTextSize(13);
                                holder.locationText.setTextSize(11);
                                holder.genreText.setTextSize(11);
                            
                            break;
                            
                            case "1.5":
                                                               
                                holder.titleText.setTextSize(11);
                                holder.locationText.setTextSize(10);
                                holder.genreText.setTextSize(10);
                            
                            break;
                            
                            case "1.2":
                                
                                holder.titleText.setTextSize(15);
                                holder.locationText.setTextSize(12);
                                holder.genreText.setTextSize(12);
                            
                            break;
                            
                            case "1.15":
                                
                                holder.titleText.setTextSize(14);
                                holder.locationText.setTextSize(12);
                                holder.genreText.setTextSize(12);
                            
                            break;
                            
                            // This case sets only the location and genre sizes; the title keeps
                            // its layout size.
                            case "1.19":
                                
                                holder.locationText.setTextSize(12);
                                holder.genreText.setTextSize(12);
                        }
                        
                        view.setTag(holder);
                        
                    } else {
                        
                        holder = (RadioItemHolder) view.getTag();
                    }
                    
    
                    // Listeners are set again on every bind so a recycled row acts on the station
                    // it now shows, through the values captured by these lambdas.
                    holder.titleText.setText(radioName);  
                    holder.locationText.setText(radioLocation);
                    holder.locationText.setVisibility(View.VISIBLE);
                    
                    if(!radioGenre.equals("")) {
                    
                        holder.genreText.setText(radioGenre);
                        holder.genreText.setVisibility(View.VISIBLE);
                    } else {
                        holder.genreText.setVisibility(View.GONE);
                    }
                    
                    holder.moreButton.setOnClickListener(v -> showItemActions(radioId, radioName, radioData, v));
                    
                    // setLogoBitmap finds the ImageView by this station id; once the row is
                    // recycled for another station the tag changes, so a late logo for the old
                    // station is not drawn into it.
                    holder.logoView.setTag(radioId);
                    
                    view.setOnClickListener(v -> playItem(radioData, v));
                    
                    final RadioItemHolder holder1 = holder;
                
                    // The holder is copied to a final local so the lambda can capture it.
                    view.setOnLongClickListener(v -> onItemLongPress(holder1, radioId, radioName, radioData, v));
                    
                    Bitmap defaultLogo;
                    
                    // A non-null return is shown at once; otherwise the default artwork is shown,
                    // and any bitmap later passed to the callback goes through setLogoBitmap.
                    defaultLogo = radioLogoLoader.load(fileId, (l, s) -> setLogoBitmap(radioId, l, s), AppSettings.listOffset, AppSettings.listLimit);
                            
                    if(defaultLogo != null) {
                        holder.logoView.setImageBitmap(defaultLogo);
                    } else {
                        holder.logoView.setImageBitmap(AppSettings.defaultArtwork);
                    }
                    
                } catch (Exception e) {
                    
                }
               
                return view;
            }
            
            /**
             * Moves focus to the title before opening the dialog. Returning true consumes the long
             * press, so the row's click listener does not also start playback.
             */
            private boolean onItemLongPress(RadioItemHolder holder, String radioId, String radioName, String radioData, View v) {
                
                holder.titleText.requestFocus();
                
                 showActionDialog(radioId, radioName, radioData);
                 
                 return true;
            }
            
            /**
             * Saves a station as preset position 0. The first check runs after 100 ms, and later
             * checks repeat every 500 ms without limit until AppSettings.isSessionReady is true.
             * The method then sends SaveGlobeIR and waits again for isSessionReady before reading
             * the reply in checkSaveResult. The name goes into the query URL-encoded.
             */
            private void schedulePresetSave(String id, String name) {
                
                try {
                    
                    // Stored in the field so the nested runnable can re-post through the same
                    // Handler.
                    delayHandler = new Handler();
                    
                    delayHandler.postDelayed(new Runnable() { 
                               public void run() {
                                   
                           if(AppSettings.isSessionReady) {

                               String command = "http://" + AppSettings.serverAddress + "/SaveGlobeIR?sid=" + id + "&name=" + android.net.Uri.encode(name) + "&pos=0";
                                     
                                 new HttpRequest(command, 30000);
                                     
                                 // A new Handler replaces the field; the inner runnable re-posts
                                 // itself through `this`, while the outer retry below re-posts the
                                 // outer runnable.
                                 delayHandler = new Handler();
                     
                                 delayHandler.postDelayed(new Runnable() { 
                                       public void run() {
                                           
                                         if(AppSettings.isSessionReady) {
                                             
                                             checkSaveResult();
                                             
                                         } else {
                                             
                                             delayHandler.postDelayed(this, 500);
                                         }
                                       }
                                     }, 500);
                                 
                                 } else {
                                     
                                     delayHandler.postDelayed(this, 500);
                                }
                           }
                     }, 100);
                
                } catch(Exception e) {
                    
                }
            }
            
            /**
             * Opens an action dialog titled with the station name: Play hands the station JSON to
             * the activity, Add preset starts schedulePresetSave, and the close icon dismisses it.
             */
            private void showActionDialog(String id, String name, String data) {
               
                Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                
               dialog.requestWindowFeature(1);
               
               View contentView = View.inflate(activity, R.layout.actions, null);
               
               TextView actionTitle = contentView.findViewById(R.id.tv_act_title);
               TextView action1 = contentView.findViewById(R.id.tv_act1);
               TextView action2 = contentView.findViewById(R.id.tv_act2);
               ImageView closeIcon = contentView.findViewById(R.id.iv_close);
               
               actionTitle.setText(name); 
               
               action2.setVisibility(View.VISIBLE);
               
               closeIcon.setOnClickListener(v -> dismissDialog(dialog, v));
               
               action1.setText(R.string.play);
               action1.setOnClickListener(v -> playRadio(data, dialog, v));
               
               action2.setText(R.string.preset_add);
               action2.setOnClickListener(v -> addPreset(id, name, dialog, v)); 
               
               dialog.requestWindowFeature(1);
               
               dialog.setContentView(contentView);
               
               // Not cancelable, so the back key and outside touches leave it open; only the close
               // icon or one of the two actions dismisses it.
               dialog.setCancelable(false);
               
               dialog.show();
                
           }
            
            private static void dismissDialog(Dialog dialog, View v) {
                dialog.dismiss();
            }
            
            /**
             * The empty second argument distinguishes a plain list play from the "HotKey" and
             * "BPM" calls made elsewhere in this class.
             */
            private void playRadio(String data, Dialog dialog, View v) {
               
                ListActivity listActivity = (ListActivity) activity;
                listActivity.openRda(data, "");
               
                dialog.dismiss();
            }
            
            /**
             * The dialog closes at once; the outcome arrives later as a toast from checkSaveResult
             * once the session is ready again.
             */
            private void addPreset(String id, String name, Dialog dialog, View v) {
                schedulePresetSave(id, name);
                dialog.dismiss();
            }
            
            private void showItemActions(String id, String name, String data, View v) {
                showActionDialog(id, name, data); 
            }
            
            /**
             * The same call as the dialog's Play action, without a dialog to close.
             */
            private void playItem(String data, View v) {
                ListActivity listActivity = (ListActivity) activity;
                listActivity.openRda(data, "");
            }
                        
            /**
             * Reads AppSettings.serverResponse and keeps the last non-whitespace text found in an
             * "rt" or "reson" element. If there is none, xml stays the whole response, which
             * matches "OK" only when the body is exactly that text. A parse error or a null
             * response throws and shows the failure toast.
             */
            private void checkSaveResult() {
                
                String xml = AppSettings.serverResponse;
             
                try {
                    
                    XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
                            
                    xmlPullParserFactory.setNamespaceAware(true);
                    
                    XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
                               
                    xmlPullParser.setInput(new StringReader(xml));
                    
                    String elementName = null;
                    
                    int eventType = xmlPullParser.getEventType();
                        
                    while(eventType != XmlPullParser.END_DOCUMENT) {
                        
                        switch (eventType) {
                       
                           case XmlPullParser.START_TAG:
                           
                               // elementName is not cleared on end tags, so it names the most
                               // recent start tag seen.
                               elementName = xmlPullParser.getName();
                           
                               break;
                               
                           case XmlPullParser.TEXT:
                               
                               // The result text comes in either "rt" or "reson".
                               if("rt".equals(elementName) || "reson".equals(elementName)) {
                                   
                                   String text = xmlPullParser.getText();
                                   
                                   if(text != null && !xmlPullParser.isWhitespace()) {
                                       xml = text;
                                   }
                               }
                               
                               break;
                       }
                      
                       eventType = xmlPullParser.next();
                   }
                        
                } catch(Exception e) {
                    
                    Toast toast = Toast.makeText(this.activity, R.string.add_fail, Toast.LENGTH_SHORT);
                    toast.show();
                    
                    return;
                }
                    
                // "OK" shows the preset_add text, the same string as the dialog's action label;
                // "EXIST" shows preset_exist; any other value shows add_fail.
                switch (xml) {
                    
                    case "OK":
                        
                        Toast toast = Toast.makeText(this.activity, R.string.preset_add, Toast.LENGTH_SHORT);
                        toast.show();
                    
                        break;
                        
                    case "EXIST":
                        
                        toast = Toast.makeText(this.activity, R.string.preset_exist, Toast.LENGTH_SHORT);
                        toast.show();
                        
                        break;
                        
                    default:
                        
                        toast = Toast.makeText(this.activity, R.string.add_fail, Toast.LENGTH_SHORT);
                        toast.show();
                        
                        break;
                }
            }
            
            /**
             * The url argument receives the station id used as the view tag in getView; nothing
             * changes when no visible row carries that tag or when the bitmap is null.
             */
            private void setLogoBitmap(String url, Bitmap logo, String file) {
                
                ImageView imgLogo = listView.findViewWithTag(url);
                
                if (imgLogo != null && logo != null) {
                    imgLogo.setImageBitmap(logo);
                }
            }
        }
    }
    
    /**
     * A true argument clears AppSettings.isSearching, false leaves it as is. Either way it drops
     * callbacks queued on the current pollHandler and hides the player bar when artworkUrl is "N".
     * Exceptions are swallowed.
     */
    private void cancelPolling(boolean showLoading) {
        
        try { 
        
            if(showLoading) {    
               AppSettings.isSearching = false;               
            }         
            
            if(pollHandler != null) {
               pollHandler.removeCallbacksAndMessages(null);
            }
                    
            // startPolling sets artworkUrl to "N" after a stop, so later calls here hide the
            // player bar.
            if(AppSettings.artworkUrl.equals("N")) {
                    playerLayout.setVisibility(View.GONE);
            }
            
        } catch (Exception e) {
                    
        }
    }
    
    /**
     * Plays preset keyId (0 to 4) from AppSettings.historyItems. The request carries key keyId +
     * 1, so preset index 0 sends key "1", together with the stored id and name and play_type "D".
     */
    private void sendHotKey(int keyId) {
        
        try {
                
            loadingLayout.setVisibility(View.VISIBLE);   
            
            // false keeps AppSettings.isSearching as it was while the pending polling is dropped.
            cancelPolling(false);
            
            // An index past the end of historyItems throws; the exception is swallowed after the
            // loading layout has been shown.
            JSONObject jsonObject = AppSettings.historyItems.getJSONObject(keyId);
                    
            int hotKeyId = keyId + 1;
                    
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("key", String.valueOf(hotKeyId));
            jsonObject1.put("rad_id", jsonObject.get("id"));
            jsonObject1.put("rad_name", jsonObject.get("name"));
            jsonObject1.put("play_type", "D");
                    
            String requestData = jsonObject1.toString();
                                   
            listActivity.openRda(requestData, "HotKey"); 
                    
        } catch (Exception e) {
                    
        }
    }
    
    /**
     * Shows the loading layout and the stop text, then polls every 500 ms until the session is
     * ready, creates a StopRequestScheduler, and polls again until ready. Only then does it reopen
     * the gate and hide the player.
     */
    private void startPolling() {    
        
        try {
                
            loadingLayout.setVisibility(View.VISIBLE);
                
            nowPlayingText.setText(R.string.stop);
                
            pollHandler = new Handler();
                        
            // Wait until the session is free, send the stop request, then wait for it to finish.
            pollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                            
                        if(AppSettings.isSessionReady) {
                                
                            // The object is not kept; only its construction is needed here.
                            new StopRequestScheduler();
                                
                            pollHandler = new Handler();
                                     
                            pollHandler.postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                  
                                     if(AppSettings.isSessionReady) {
                                
                                        uiReady = true;
                                               
                                        playerLayout.setVisibility(View.GONE);
                                
                                        loadingLayout.setVisibility(View.GONE);
                                               
                                        // Setting "N" lets cancelPolling hide the player bar
                                        // later, and onActivityCreated shows player controls only
                                        // when this value is "Y".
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
            
            // On a failure while scheduling, the loading layout is hidden and the gate reopened so
            // the stop button works again.
            loadingLayout.setVisibility(View.GONE);
                    
            uiReady = true;
        }
    }
    
    /**
     * Parses AppSettings.serverResponse: text in "vol" goes to AppSettings.shuffleMode and text in
     * "mute" goes to AppSettings.scanProgress. For example "<vol>12</vol><mute>0</mute>" gives 12
     * and 0. Non-numeric text throws NumberFormatException, which ends parsing with the remaining
     * tags unread.
     */
    private void parseVolumeXml() {
                   
        try {
                                
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
                            
            xmlPullParserFactory.setNamespaceAware(true);
                    
            XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
                               
            xmlPullParser.setInput(new StringReader(AppSettings.serverResponse));
               
            int eventType = xmlPullParser.getEventType();
            String currentTag = null;
                                
            while(eventType != XmlPullParser.END_DOCUMENT) {
                                    
                switch (eventType) {
                       case XmlPullParser.START_TAG:                          
                           currentTag = xmlPullParser.getName();
                           break;                    
                       
                       case XmlPullParser.TEXT:
                              // Skips text before the first start tag and whitespace between
                              // elements; currentTag is not cleared on end tags.
                              if(currentTag == null || xmlPullParser.isWhitespace()) {
                                  break;
                              }
                              
                              switch (currentTag) {
                                  case "vol":
                                    
                                      String volumeValue = xmlPullParser.getText();
                                    
                                      if(volumeValue != null) {    
                                          AppSettings.shuffleMode = Integer.parseInt(volumeValue);      
                                      }
                                  
                                      break;
                                      
                                  case "mute": 
                                                            
                                      volumeValue = xmlPullParser.getText();
                                    
                                      if(volumeValue != null) {
                                        // initPlayerControls reads scanProgress: 1 hides the
                                        // volume button so the mute button shows.
                                        AppSettings.scanProgress = Integer.parseInt(volumeValue);
                                      }
                                      
                                      break;
                              }
                           
                              break;            
                       
                       default:                         
                               break;
                   }
                               
                   eventType = xmlPullParser.next();
               }
                    
               // A second command goes out only when AppSettings.multiRoomIps is non-empty, and it
               // reuses the current volumeCommand.
               if(AppSettings.multiRoomIps.size() > 0) {
                             
                    new RemoteCommandSender("vol", volumeCommand);
                          
               }
                            
            } catch (Exception e) {
                    
            } finally {
                    
                // Runs after success, failure or the multi-room send, so the gate always reopens
                // here.
                uiReady = true;
            }   
    }
    
    /**
     * Needs a volumeCommand and a server address; otherwise it only reopens the gate. It polls
     * every 500 ms until the session is ready, sends the command, then polls until the session is
     * ready and serverResponse is non-empty before parsing the reply.
     */
    private void sendVolumeCommand() {
        
        try {
            
            if (volumeCommand != null && AppSettings.serverAddress != null) {
                             
                // true also clears AppSettings.isSearching before the volume request is queued.
                cancelPolling(true);   
                                
                pollHandler = new Handler();
                            
                pollHandler.postDelayed(new Runnable() { 
                 public void run() {
                                
                    if(AppSettings.isSessionReady) {
                                
                        String command = volumeCommand.replace("DDD", AppSettings.serverAddress);
                                     
                        new HttpRequest(command, 5000);
                                     
                        pollHandler = new Handler();
                     
                        pollHandler.postDelayed(new Runnable() { 
                          public void run() {
                                           
                             if(AppSettings.isSessionReady && !AppSettings.serverResponse.equals("")) {
                                                  
                                // The gate opens before parsing; parseVolumeXml's finally block
                                // opens it again in any case.
                                uiReady = true;
                                
                                parseVolumeXml();
                                                  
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
                  
        } else {
            // With no command or address there is nothing to wait for, so the gate reopens
            // immediately.
            uiReady = true;
        }
            
        } catch (Exception e) {
            uiReady = true;
        }
    }
    
    /**
     * Attached to the mute button in initPlayerControls. ACTION_DOWN only drops pending polling;
     * ACTION_UP, if the gate is open, closes it, swaps the mute icon for the volume icon and sends
     * the current level with mute=0. Returning true for every action consumes the touch, so the
     * button's own click handling does not run.
     */
    boolean onVolumeTouch(View v, MotionEvent me) {
                
        if(me.getAction() == MotionEvent.ACTION_DOWN) {
            if(uiReady) {
                cancelPolling(true);
            }
            
            return true;
        }
        
        if(me.getAction() == MotionEvent.ACTION_UP) {
            
            if(uiReady) {
                
                uiReady = false;            
                
                muteButton.setVisibility(View.GONE);
                volumeButton.setVisibility(View.VISIBLE);
                
                volumeCommand = "http://DDD/setvol?vol=" + AppSettings.shuffleMode + "&mute=0";
                sendVolumeCommand();
            }
        }
        
        return true;
    }
    
    /**
     * Attached to the volume button; the reverse of onVolumeTouch: it shows the mute icon and
     * sends the current level with mute=1.
     */
    boolean onMuteTouch(View v, MotionEvent me) {
        
        if(me.getAction() == MotionEvent.ACTION_DOWN) {
            if(uiReady) {
                cancelPolling(true);
            }
            
            return true;
        }
        
        if(me.getAction() == MotionEvent.ACTION_UP) {
            
            if(uiReady) {
                
                uiReady = false;            
                
                muteButton.setVisibility(View.VISIBLE);
                volumeButton.setVisibility(View.GONE);
                
                volumeCommand = "http://DDD/setvol?vol=" + AppSettings.shuffleMode + "&mute=1";
                sendVolumeCommand();
            }
        }
        
        return true;
    }
    
    /**
     * The row position maps straight to a categoryNames index and an openCategory case.
     */
    private void onRadioItemSelected(AdapterView parent, View v, int position, long id) {
                   
        openCategory(position);
    }
    
    /**
     * The gate stays closed until startPolling's final step or its failure path reopens it.
     */
    private void onStopClick(View view) {
        
        if(uiReady) {
            
            uiReady = false;
            
            cancelPolling(true);
            
            startPolling();
        }
    }
    
    /**
     * Closes the gate and sends AppSettings.pinLabel with the "BPM" tag; it is used as the player
     * bar's click handler.
     */
    private void onBpmClick(View view) {
        
        if(uiReady) {
        
            uiReady = false;
            cancelPolling(false);
            
            String requestData = AppSettings.pinLabel; 
                                    
            listActivity.openRda(requestData, "BPM");
        }
    }
    
    /**
     * The same request as onBpmClick, bound to the back-play button.
     */
    private void onBpmButtonClick(View view) {
        
        if(uiReady) {
           
            uiReady = false;
            cancelPolling(false);
            
            String requestData = AppSettings.pinLabel; 
                                    
            listActivity.openRda(requestData, "BPM");
        }
    }
    
    /**
     * Preset buttons one to five map to historyItems indexes 0 to 4 and hot keys "1" to "5".
     */
    private void onPresetOneClick(View view) {
        sendHotKey(0);
    }
    
    private void onPresetTwoClick(View view) {
        sendHotKey(1);
    }
    
    private void onPresetThreeClick(View view) {
        sendHotKey(2);
    }
    
    private void onPresetFourClick(View view) {
        sendHotKey(3);
    }
    
    private void onPresetFiveClick(View view) {
        sendHotKey(4);
    }
    
    /**
     * Only the search and send IME actions start a search and return true to consume the event;
     * other actions return false and get default handling.
     */
    private boolean onSearchEditorAction(TextView v, int i, KeyEvent ke) {
        if (i == EditorInfo.IME_ACTION_SEARCH || i == EditorInfo.IME_ACTION_SEND) 
        {
            String key = searchInput.getText().toString().trim();

            searchRadio(key);
            return true;
        }
        return false;
    }
    
    private void onSearchFieldClick(View view) {
        searchInput.clearFocus();
        inputMethodManager.showSoftInput(searchInput,1);
    }
    
    /**
     * Same path as the keyboard action: the trimmed text goes to searchRadio, which rejects an
     * empty string.
     */
    private void onSearchSendClick(View view) {
        String key = searchInput.getText().toString().trim();

        searchRadio(key);
    }
    
    /**
     * Maps a menu position to a child in R.id.fl: 0 and 3 open a nested RadioBrowseFragment with a
     * file path, which then loads that file as a station list; 1 and 2 open the genre and location
     * fragments. Any other position commits an empty transaction that is still added to the back
     * stack.
     */
    public void openCategory(int c) {
        
        try {
            
            // Fragment tag for the child; cases 0 and 3 both use "Top".
            String ft = "";
        
            Bundle b = new Bundle();
            // The new fragment reads "path" back in onActivityCreated for its action bar text.
            b.putString("path", categoryNames[c]);
            
            Fragment f;
            
            fragmentTransaction = getChildFragmentManager().beginTransaction();
            
            switch (c) {
                case 0:
                    
                    searchLayout.setVisibility(View.GONE);
                    
                    // The child's non-empty "file" argument makes its onActivityCreated start
                    // RadioListLoader on this path instead of showing categories.
                    b.putString("file", AppSettings.tempDir.toString());
                    
                    f = new RadioBrowseFragment();
                    ft = "Top";
                    f.setArguments(b);
                    fragmentTransaction.replace(R.id.fl, f, ft);
                    
                    break;
                    
                case 1:
                    
                    f = new RadioListFragment3();
                    ft = "Genre";
                    f.setArguments(b);
                    fragmentTransaction.replace(R.id.fl, f, ft);
                    
                    break;
                
                case 2:
                    
                    f = new RadioListFragment2();
                    ft = "Location";
                    f.setArguments(b);
                    fragmentTransaction.replace(R.id.fl, f, ft);
                    
                    break;   
                    
                case 3:
                    
                    searchLayout.setVisibility(View.GONE);
                    
                    b.putString("file", AppSettings.exportDir.toString());
                    
                    f = new RadioBrowseFragment();
                    ft = "Top";
                    f.setArguments(b);
                    fragmentTransaction.replace(R.id.fl, f, ft);
                    
                    break;
                
                default:
                    
                    break;
            }
            
            // Back-stacked so the system back press pops the child and shows the menu again.
            fragmentTransaction.addToBackStack(null);
                    
            fragmentTransaction.commit();
            
        } catch(Exception e) {
            
        }
    }
        
    /**
     * Hides the loading layout and fills the list with the four category labels. Each loop pass
     * sets a new adapter over the growing row list, so the adapter from the last pass shows all
     * four rows; the click listener is set again on each pass too.
     */
    public void loadCategories() {
        
        try {
            
            loadingLayout.setVisibility(View.GONE);
                
            // The order here must match the openCategory switch: top list, genre, location, then
            // the list read from the export directory.
            categoryNames = new String[] {getString(R.string.global_top), getString(R.string.genre), getString(R.string.location), getString(R.string.highlight)};
            
            SimpleAdapter adapter;
            ArrayList<HashMap<String, String>> radios = new ArrayList<>();
                    
            HashMap<String, String> hashMap;
            
            for(String categoryName: categoryNames) {
                    
                hashMap = new HashMap<>();
                hashMap.put("name", categoryName);
                
                radios.add(hashMap);
                    
                adapter = new SimpleAdapter(listActivity, radios, R.layout.list_data, new String[]{"name"}, new int[]{R.id.tv_data});
                radioListView.setAdapter(adapter);
                    
                radioListView.setOnItemClickListener((parent, v, position, id) -> onRadioItemSelected(parent, v, position, id));
            } 
            
        } catch(Exception e) {
            
        }
    }
    
    /**
     * Shows the player bar and stop button and opens the gate. It wires the mute and volume
     * buttons and the seek bar to the volume commands, and shows AppSettings.yearFilter as the
     * scrolling now-playing text. The BPM handlers are wired only when AppSettings.currentAlbum is
     * "Y".
     */
    public void initPlayerControls() {
        
        try {
            
            stopButton.setVisibility(View.VISIBLE);
        
            playerLayout.setVisibility(View.VISIBLE);
            
            uiReady = true;
            
            if(AppSettings.currentAlbum.equals("Y")) {
                
                playerLayout.setOnClickListener(v -> onBpmClick(v));
                
                backPlayButton.setVisibility(View.VISIBLE);
                
                backPlayButton.setOnClickListener(v -> onBpmButtonClick(v));
            }
            
            stopButton.setOnClickListener(v -> onStopClick(v));
                
                // scanProgress 1 means muted: only the mute button stays visible; any other value
                // leaves only the volume button.
                if (AppSettings.scanProgress == 1) {
                    volumeButton.setVisibility(View.GONE);
                } else {
                    muteButton.setVisibility(View.GONE);
                }
                
                // The mute button's touch unmutes and the volume button's touch mutes, so each
                // button switches to the other state.
                muteButton.setOnTouchListener((v, me) -> onVolumeTouch(v, me));
                volumeButton.setOnTouchListener((v, me) -> onMuteTouch(v, me));
                
                // The bar's range is 0 to AppSettings.volumeLevel and it starts at the last known
                // level.
                volumeSeekBar.setMax(AppSettings.volumeLevel);
                volumeSeekBar.setProgress(AppSettings.shuffleMode);
                // Attached after setProgress, so the initial position does not rebuild
                // volumeCommand.
                volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean userTouched) {
                        String muteState = "0";
                        
                        if (seekBar.getProgress() == 0)
                        {
                            muteButton.setVisibility(View.VISIBLE);
                            volumeButton.setVisibility(View.GONE);
                            
                            muteState = "1";
                        } else {
                            muteButton.setVisibility(View.GONE);
                            volumeButton.setVisibility(View.VISIBLE);
                        }

                        volumeCommand = "http://DDD/setvol?vol=" + progress + "&mute=" + muteState;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                        if (uiReady)
                        {
                            cancelPolling(true);
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Sends the command built for the final position once the finger lifts,
                        // provided no other command holds the gate.
                        if (uiReady)
                        {
                            uiReady = false;
                            sendVolumeCommand();
                        }
                    }
                });
                
                nowPlayingText.setText(AppSettings.yearFilter);
                nowPlayingText.setSingleLine(true); 
                // Selection keeps the single-line text scrolling when the layout gives it marquee
                // ellipsizing.
                nowPlayingText.setSelected(true);
                nowPlayingText.setFocusable(true);
                
        } catch (Exception e) {
            
            
        }
    }
    
    /**
     * Shows the preset strip with all five buttons disabled. Buttons four and five are hidden when
     * AppSettings.presetCount is below 4 or 5. When presetCount is above 0, it sets
     * AppSettings.isSessionReady and enables each button whose historyItems entry has a status
     * other than "emptyfile".
     */
    public void initPresetButtons() {
        
        
       try {
               
            presetsLayout.setVisibility(View.VISIBLE);    
            
            int historyCount = AppSettings.historyItems.length();
            
            presetImageOne.setEnabled(false);
            presetImageTwo.setEnabled(false);
            presetImageThree.setEnabled(false);
            presetImageFour.setEnabled(false);
            presetImageFive.setEnabled(false);
            
            // With presetCount 0 the method ends after these checks: five disabled buttons, with
            // four and five hidden.
            if (AppSettings.presetCount < 4) {
               presetImageFour.setVisibility(View.GONE);
            }

            if (AppSettings.presetCount < 5) {
                presetImageFive.setVisibility(View.GONE);
            }
            
            if (AppSettings.presetCount > 0) {
                
                AppSettings.isSessionReady = true;
                
                if (AppSettings.presetCount < 4) {
                    presetImageFour.setVisibility(View.GONE);
                }

                if (AppSettings.presetCount < 5) {
                    presetImageFive.setVisibility(View.GONE);
                }
             
                String presetStatus;
                JSONObject jsonObject;
                
                // Indexes 3 and 4 make buttons four and five visible again whenever historyItems
                // has that many entries; with presetCount 3 and five history entries both
                // reappear.
                for (int p = 0; p < historyCount; p++) {
                    
                    jsonObject = AppSettings.historyItems.getJSONObject(p);
                     
                    // getString throws when an entry lacks "status"; the exception ends the loop,
                    // leaving later buttons disabled.
                    presetStatus = jsonObject.getString("status"); 
                    
                    switch (p) {
                   
                        case 0:
                            
                            if (!presetStatus.equals("emptyfile")) {
                               
                                presetImageOne.setEnabled(true);
                                
                                presetImageOne.setOnClickListener(v -> onPresetOneClick(v));
                            }
                            
                            break;
                            
                        case 1:
                            
                            if (!presetStatus.equals("emptyfile")) {
                               
                                presetImageTwo.setEnabled(true);
                                
                                presetImageTwo.setOnClickListener(v -> onPresetTwoClick(v));
                            }
                            
                            break;
                                
                        case 2:
                            
                            if (!presetStatus.equals("emptyfile")) {
                               
                                presetImageThree.setEnabled(true);
                                
                                presetImageThree.setOnClickListener(v -> onPresetThreeClick(v));
                            }
                            
                            break;
                                
                        case 3:
                            
                            presetImageFour.setVisibility(View.VISIBLE);
                                
                            if (!presetStatus.equals("emptyfile")) {
                               
                                presetImageFour.setEnabled(true);
                                
                                
                                presetImageFour.setOnClickListener(v -> onPresetFourClick(v));
                            }
                            
                            break;
                                
                        case 4:
                            
                            presetImageFive.setVisibility(View.VISIBLE);
                                
                            if (!presetStatus.equals("emptyfile")) {
                               
                                presetImageFive.setEnabled(true);
                                
                                
                                presetImageFive.setOnClickListener(v -> onPresetFiveClick(v));
                            }
                            
                            break;
                        }
                    }
                }
        } catch(Exception e) {
            
        }
    }
    
    
    /**
     * Only inflates and stores the root; all lookups and listeners are set up in
     * onActivityCreated.
     */
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState)
    {
    	rootView = inflater.inflate(R.layout.list, container, false);
        
        return rootView;
    }
    
    /**
     * Binds views and listeners, then picks the content: a station list loaded from the "file"
     * argument, or the category menu when there is no argument or the file is "". Preset buttons
     * are set up only when AppSettings.userToken is "1". Player controls are set up only when
     * artworkUrl and lastCommand are both "Y". The title comes from the "path" argument, or
     * global_radio when there are no arguments.
     */
    @Override 
    public void onActivityCreated(Bundle savedInstanceState){
        
        super.onActivityCreated(savedInstanceState);
        
        try {
            
            AppSettings.playbackActive = true;
            // Arms the home menu item for one handleBack call per activation.
            homeMenuPending = true;
            
            // Each activation reopens the shared gate, even if an earlier instance had closed it.
            uiReady = true;
            
            listActivity = (ListActivity) getActivity();
            
            if(listActivity != null) {
                
                listActivity.invalidateOptionsMenu();
                
                actionBar = listActivity.getSupportActionBar();
            
                inputMethodManager = (InputMethodManager) listActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            }
            
            radioListView = rootView.findViewById(R.id.lv);
            
            loadingLayout = rootView.findViewById(R.id.ll_load);
            
            // Stays visible until RadioListLoader's onPostExecute or loadCategories hides it.
            loadingLayout.setVisibility(View.VISIBLE);
            
            searchLayout = rootView.findViewById(R.id.ll_search);
            searchLayout.setVisibility(View.VISIBLE);
            
            searchInput = rootView.findViewById(R.id.et_search);
            
            ImageView sendInput = rootView.findViewById(R.id.iv_send);
            ImageView resetInput = rootView.findViewById(R.id.iv_reset);
            
            searchInput.setOnEditorActionListener((v, act, ke) -> onSearchEditorAction(v, act, ke));
            
            searchInput.addTextChangedListener(new TextWatcher()
            {
                 @Override
                 public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                 }

                 @Override
                 public void onTextChanged(CharSequence s, int start, int before, int count) {
              
                 }

                 @Override
                 public void afterTextChanged(Editable s) {
                     
                     // The send and reset icons show only while the field holds text.
                     if(s.length() > 0) {
                          sendInput.setVisibility(View.VISIBLE);
                          resetInput.setVisibility(View.VISIBLE);
                    } else {
                          sendInput.setVisibility(View.GONE);
                          resetInput.setVisibility(View.GONE);
                    }
                 }
             });
            
            searchInput.setOnClickListener(v -> onSearchFieldClick(v));
            
            sendInput.setOnClickListener(v -> onSearchSendClick(v));
            
            resetInput.setOnClickListener(v -> onClearSearchClick(v));
            
            presetsLayout = rootView.findViewById(R.id.ll_presets);
            
            presetImageOne = rootView.findViewById(R.id.iv_p1);
            presetImageTwo = rootView.findViewById(R.id.iv_p2);
            presetImageThree = rootView.findViewById(R.id.iv_p3);
            presetImageFour = rootView.findViewById(R.id.iv_p4);
            presetImageFive = rootView.findViewById(R.id.iv_p5);
            
            if(AppSettings.userToken.equals("1")) {
                initPresetButtons();
            }
                
            playerLayout = rootView.findViewById(R.id.ll_player);
                    
            stopButton = rootView.findViewById(R.id.ib_stop);
            muteButton = rootView.findViewById(R.id.ib_mute);
            volumeButton = rootView.findViewById(R.id.ib_volume);
            volumeSeekBar = rootView.findViewById(R.id.sb); 
            
            nowPlayingText  = rootView.findViewById(R.id.tv_play_background);
            nowPlayingText.setSelected(true);  
            
            backPlayButton = rootView.findViewById(R.id.ib_back_play);
            
            // Hidden first; initPlayerControls shows it again when playback state says the player
            // is in use.
            playerLayout.setVisibility(View.GONE);
                    
            if (AppSettings.artworkUrl.equals("Y") && AppSettings.lastCommand.equals("Y")) {
                initPlayerControls();
            }
           
            Bundle b = getArguments();
            String rt = getString(R.string.global_radio);
            
            if (b != null) {
                
                 rt = b.getString("path");
                 // Read after onCreate reset the static value, so the shared currentFile now names
                 // this instance's file or "".
                 currentFile = b.getString("file", "");    
                 
                 if(!currentFile.equals("")) {
                        
                   RadioListLoader radioListLoader = new RadioListLoader(listActivity, this);
                   radioListLoader.execute(currentFile);
                    
                } else {
                   loadCategories();     
                }
                             
            } else {
                    loadCategories();
            }
               
            if(actionBar != null) {

                actionBar.setDisplayHomeAsUpEnabled(true);
            
                actionBar.setDisplayShowHomeEnabled(true);
            
                actionBar.setTitle(rt); 
            
                actionBar.setSubtitle(null);
            }
            
        } catch (Exception e) {
            
        }
    }
    
    /**
     * Tries each step in order: a BackNavigable child in R.id.fl handles back itself; otherwise a
     * station list replaces its child with a fresh, argument-less RadioBrowseFragment, which shows
     * the menu; otherwise, with no child, the activity goes home; any other child, such as a
     * search result, leads to the menu being reloaded here.
     */
    @Override
    public void handleBack() {
        
        try {
        
        // The child is the fragment most recently placed in R.id.fl by openCategory, searchRadio
        // or this method.
        Fragment f = getChildFragmentManager().findFragmentById(R.id.fl);

          if (f instanceof BackNavigable) {
            
              ((BackNavigable) f).handleBack();
            
          } else if (!currentFile.equals("")) {
              
              fragmentTransaction = getChildFragmentManager().beginTransaction();
              fragmentTransaction.replace(R.id.fl, new RadioBrowseFragment());
              fragmentTransaction.addToBackStack(null);
              fragmentTransaction.commit();
              
          } else if (f == null) {
            listActivity.goHome();
          } else { 
            this.loadCategories();
          }
            
        } catch(Exception e) {

        }
    }
    
    /**
     * Resets the shared currentFile to "". onActivityCreated sets it again from the "file" argument.
     */
    @Override 
    public void onCreate(Bundle savedInstanceState){
        
        super.onCreate(savedInstanceState);
        
        // Without this flag the fragment would not receive onOptionsItemSelected for the home
        // item.
        this.setHasOptionsMenu(true);
        
        currentFile = "";
        
        // Each new instance also clears the shared AppSettings.statusMessage.
        AppSettings.statusMessage = "";
    }
       
    
    @Override 
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
    
        // Adds no items of its own; the home item comes from the host's menu.
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            
         // Only the home item, and only while the one-shot flag is set, triggers handleBack; the
         // item is passed on to super in every case.
         if (item.getItemId() == R.id.action_home && homeMenuPending) {
                homeMenuPending = false;
                handleBack();
            }
            
        return super.onOptionsItemSelected(item);
    }
}
