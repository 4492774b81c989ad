/*
 * Shows the devices held in AppSettings.foundDevices, either auto-connecting to a lone device or
 * connecting to the one tapped, and moves on once the connection state settles. A main-thread
 * handler ticks once a second, checking the local address and redrawing the list until the tick
 * limit, when it stops the scan service. A connection is started by constructing InitLoader, and
 * AppSettings.pinState is then polled until it leaves "I", which leads to a PIN prompt, an error
 * notice or the next activity. A separate path sends typed Wi-Fi credentials as UDP broadcasts of
 * encoded sizes and waits for an acknowledgement before returning to LaunchActivity. Most
 * coordination runs through static fields and AppSettings, so onCreate resets the flags it relies
 * on.
 */
package air.net.mediayou.AirMusicControlApp;

import air.net.mediayou.AirMusicControlApp.rda.LoginService;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app2.AppSettings;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists devices from AppSettings.foundDevices and connects to one, asking for a PIN when the device
 * requires it. It can also broadcast Wi-Fi credentials over UDP. It then hands over to
 * LaunchActivity, MainActivity or WifiActivity.
 */
public class DeviceActivity extends AppCompatActivity {

    /**
     * The activity itself, used as the context for dialogs and intents built inside lambdas and
     * runnables.
     */
    private Activity context;
    /**
     * The Wi-Fi credentials dialog. Opening a new one dismisses the previous one, and once sending
     * starts its dismissal also cancels the send task through the listener set in
     * startWaitingForDiscovery.
     */
    private Dialog dialog;
    /**
     * Runs the once-a-second scan ticks and also the one-second delayed switch to LaunchActivity.
     * stopScanService clears every callback posted on it.
     */
    private Handler scanHandler;
    /**
     * Posts the half-second pinState polls started by connectToDevice. stopScanService replaces
     * this reference, and a poll already posted still reschedules itself through the field.
     */
    private Handler connectHandler;
    /**
     * Waits for the label set before LoginService starts to change, then opens MainActivity.
     */
    private Handler loginHandler;
    /**
     * Polls discoveryStatus once a second while credentials are being broadcast.
     */
    private Handler waitHandler;
    private ListView deviceList;
    /**
     * One map per unique IP with keys "ip", "name" and "mac_address", in the same order as the
     * adapter, so a click position indexes straight into it.
     */
    private ArrayList<HashMap<String, String>> deviceItems;
    private LinearLayout loadingLayout;
    private LinearLayout scanLayout;
    /**
     * The running broadcast task. handleDiscoveryResult cancels it and sets this to null.
     */
    private DiscoveryTask discoveryTask;
    /**
     * Remembered SSIDs as objects with an "ssid" key, loaded from the "wifi" preferences under
     * "list" only when the user has to type the network name.
     */
    private JSONArray savedNetworks;
    /**
     * The trimmed SSID and password from the dialog. startWaitingForDiscovery reads them for each
     * attempt, so a retry resends the same credentials.
     */
    private static String selectedSsid;
    private static String selectedPassword;
    /**
     * Name of the connected network without its surrounding quotes, or "" when Android does not
     * report it.
     */
    private static String currentSsid;
    private static String lastIp;
    /**
     * Gate for connection work: false while a connection is in progress, which blocks list taps
     * and list redraws. It is set back to true when a PIN dialog closes, on errors and after the
     * login wait.
     */
    private static boolean ready;
    /**
     * Once true, the single-device auto-connect does not fire again. A manual selection sets it as
     * well, so the two cannot both start.
     */
    private static boolean waitDevice;
    /**
     * True when leaving on purpose for another activity. onStop stores its inverse in
     * AppSettings.isAutoPlay, and onDestroy kills the process only when that is true.
     */
    private static boolean navigate;
    /**
     * Whether the list is shown alphabetically. Each scan tick passes it back to refreshDeviceList
     * so the chosen order survives redraws, and the menu shows the toggle for the other order.
     */
    private static boolean listSorted;
    
    /**
     * Outcome of credential broadcasting: "" before any result, "resend" after a first attempt
     * with no acknowledgement, "retry" during the second attempt, "fail" after it, and "done" once
     * acknowledged. It is passed to LaunchActivity as "stu".
     */
    private static String discoveryStatus;
    /**
     * Count of scan ticks. The loop reschedules only while the count is below 11, so ticks 1 to 10
     * schedule another and tick 11 stops the service. onDeviceSelected sets it to 11 to end
     * scanning early.
     */
    private static int scanCount;
    /**
     * Seconds waited on the current broadcast attempt. Past 120 the attempt is treated as timed
     * out.
     */
    private static int waitCount;
    /**
     * Number of half-second pinState polls for the current connection. Past 15 polls, about eight
     * seconds, the attempt is handled as a failure.
     */
    private static int connectWaitCount;
    /**
     * Connection info read once in onCreate. showWifiDialog reads its hidden-SSID flag, so it must
     * be set before that dialog opens.
     */
    private static WifiInfo currentWifiInfo;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment);
        
        try {
            // Registers this activity with the application-wide AllApplication instance.
            AllApplication.getInstance().addActivity(this);
            
            context = this;
            
            // Static flags outlive an earlier instance of this activity in the same process, so
            // each new instance starts them from known values.
            ready = true;
            waitDevice = false;
            navigate = false;
            listSorted = false;
            lastIp = AppSettings.lastSongTitle;
            currentSsid = "";
            
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                currentWifiInfo = wifiManager.getConnectionInfo();
                if (currentWifiInfo != null) {
                    currentSsid = currentWifiInfo.getSSID();
                    // WifiInfo.getSSID returns a name that decodes as UTF-8 wrapped in double
                    // quotes. The regex strips only one leading and one trailing quote, so quotes
                    // inside the name stay.
                    if (currentSsid.startsWith("\"") && currentSsid.endsWith("\"")) {
                        currentSsid = currentSsid.replaceAll("^\"|\"$", "");
                    }
                    // Android withholds the name from an app without location access: the user
                    // types it.
                    if (currentSsid.equals("<unknown ssid>")) {
                        currentSsid = "";
                    }
                }

                // Keeps the screen on during scanning and connecting. The flag is added only when
                // a WifiManager was obtained.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            
            loadingLayout = findViewById(R.id.ll_load);
            loadingLayout.setVisibility(View.VISIBLE);
            scanLayout = findViewById(R.id.ll_scan);
            scanLayout.setVisibility(View.VISIBLE);
            deviceList = findViewById(R.id.lv);
            
            Toolbar toolbar = findViewById(R.id.tb);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_launcher);
            }
            
            // Stores the intrinsic width and height of the btn_rec drawable in
            // AppSettings.repeatMode and AppSettings.durationSeconds.
            AppSettings.repeatMode = getResources().getDrawable(R.drawable.btn_rec).getIntrinsicWidth();
            AppSettings.durationSeconds = getResources().getDrawable(R.drawable.btn_rec).getIntrinsicHeight();            
            
            // First tick after one second. Each tick increments before deciding to reschedule, so
            // checkWifiAndScan runs with counts 1 to 11 and the count-11 run stops the scan
            // service. If a tick throws, it still calls checkWifiAndScan once but does not
            // reschedule.
            scanCount = 0;
            scanHandler = new Handler();
            scanHandler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        scanCount++;
                
                        if (scanCount < 11) {
                            scanHandler.postDelayed(this, 1000);
                        }
                                
                        checkWifiAndScan();
                    } catch (Exception e) {
                        checkWifiAndScan();
                    }
                }
            }, 1000);
        } catch (Exception e) {
            // do nothing
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The home item is always hidden here. Rescan and Wi-Fi entry are always shown.
        menu.findItem(R.id.action_home).setVisible(false);
        
        // The sort toggles are touched only with two or more devices, and only the toggle for the
        // order not currently shown is visible.
        if (AppSettings.foundDevices.length() > 1) {
            if (listSorted) {
                menu.findItem(R.id.action_sort_alpha).setVisible(false);
                menu.findItem(R.id.action_sort_time).setVisible(true);
            } else {
                menu.findItem(R.id.action_sort_alpha).setVisible(true);
                menu.findItem(R.id.action_sort_time).setVisible(false);
            }
        }
        
        menu.findItem(R.id.action_wifi).setVisible(true);
        menu.findItem(R.id.action_rescan).setVisible(true);
        
         return true;
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
         
        if (id == R.id.action_wifi) {
            showWifiDialog();
            return true;
        }
        
        if (id == R.id.action_sort_alpha) {
            refreshDeviceList(true);
            return true;
        }
        
        if (id == R.id.action_sort_time) {
            refreshDeviceList(false);
            return true;
        }
        
        if (id == R.id.action_rescan) {
            // An empty status makes LaunchActivity receive an empty "stu" extra. The switch
            // happens one second later.
            discoveryStatus = "";
            returnToLaunchLater();
            return true;
        }
        
        if (id == R.id.action_quit) {
            showQuitDialog();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the quit confirmation instead of closing. Other keys return false without
        // calling super, so this override handles nothing else.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showQuitDialog();
            return true;
        }
        
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        
        try {
            // When the activity stops without a planned navigation, such as when it goes to the
            // background, isAutoPlay becomes true, and a later onDestroy then stops scanning and
            // kills the process.
            AppSettings.isAutoPlay = !navigate;
        } catch (Exception e) {
            // do nothing
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (AppSettings.isAutoPlay) {
            stopScanService();
            // Kills the whole process, not just this activity.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
    
    private void checkWifiAndScan() {
        if (scanCount < 11) {
            NetworkAddressResolver networkTools = new NetworkAddressResolver();
            if (networkTools.resolveLocalAddress(context) && 
                (AppSettings.lastSongTitle.equals(lastIp) || AppSettings.lastSongTitle.equals("0.0.0.0"))) {
                // While a connection is in progress the list is left unchanged, but a changed
                // address still leads back to LaunchActivity.
                if (ready) {
                    lastIp = AppSettings.lastSongTitle;
                    refreshDeviceList(listSorted);
                }
            } else {
                returnToLaunchLater();
            }
        } else {
            // From count 11 on, which includes any later call such as closing the Wi-Fi dialog,
            // the call only stops the scan service.
            stopScanService();
        }
    }    
    
    /**
     * stopScanService clears the old scanHandler's pending ticks before the handler is replaced,
     * so no scan tick fires after this. navigate is set so onDestroy does not kill the process. A
     * stopScanService call within the next second cancels this switch, because it is posted on
     * scanHandler.
     */
    private void returnToLaunchLater() {
        loadingLayout.setVisibility(View.VISIBLE);
        stopScanService();
        navigate = true;
        scanHandler = new Handler();
        scanHandler.postDelayed(() -> openLaunchActivity(), 1000);
    }
    
    /**
     * A true argument sorts by name and a false one keeps discovery order. Clearing serverAddress
     * and streamUrl first means a stale selection never outlives a redraw; a selection sets them
     * again.
     */
    private void refreshDeviceList(Boolean isChange) {
        try {
            loadingLayout.setVisibility(View.GONE);
        
            deviceItems = new ArrayList<>();
            
            AppSettings.serverAddress = null;
            AppSettings.streamUrl = null;
            
            if (AppSettings.foundDevices.length() > 0) {
                JSONArray devices = AppSettings.foundDevices;
                JSONArray filteredList = new JSONArray();
                Set<String> seenIps = new HashSet<>();
                for (int j = 0; j < devices.length(); j++) {
                    JSONObject deviceObject = devices.getJSONObject(j);
                    // getString throws when an entry has no "ip". The method's catch then swallows
                    // it and leaves the list as built so far.
                    String ipAddress = deviceObject.getString("ip");
                    
                    // Keeps the first object for each IP. The check compares against the IPs
                    // kept so far.
                    if (seenIps.add(ipAddress)) {
                        filteredList.put(deviceObject);
                    }
                }
                
                devices = filteredList;
                int deviceCount = devices.length();
            
                // JSONArray cannot be sorted directly, so the entries are copied into a List,
                // sorted, and put back into a fresh array. Collections.sort is stable, so equal
                // names keep discovery order.
                if (isChange) {
                    listSorted = true;
                    
                    List<JSONObject> sortedDeviceList = new ArrayList<>();
                    for (int j = 0; j < deviceCount; j++) {
                        sortedDeviceList.add(devices.getJSONObject(j));
                    }
                    
                    Collections.sort(sortedDeviceList, (a, b) -> compareDeviceNamesAlpha(a, b));
                    
                    devices = new JSONArray();
                    for (int j = 0; j < deviceCount; j++) {
                        devices.put(sortedDeviceList.get(j));
                    }
                } else {
                    listSorted = false;
                }
                
                // Rebuilds the menu after listSorted changes so the visible sort toggle matches
                // the new order.
                invalidateOptionsMenu();

                for (int j = 0; j < deviceCount; j++) {
                    JSONObject deviceObject = devices.getJSONObject(j);
                    
                    // optString yields "" for a missing name or MAC, so an entry without them
                    // still shows, and a missing MAC looks up the saved PIN under "".
                    String ip = deviceObject.optString("ip");
                    String name = deviceObject.optString("name");
                    String macAddress = deviceObject.optString("mac_address");
                  
                    HashMap<String, String> item = new HashMap<>();
                    item.put("ip", ip);
                    item.put("name", name);
                    item.put("mac_address", macAddress);
              
                    deviceItems.add(item);
                    
                    // SimpleAdapter binds as many keys as there are view ids, so "name" goes to
                    // tv_item and "ip" to iv_more, and "mac_address" is not shown.
                    SimpleAdapter deviceAdapter = new SimpleAdapter(this, deviceItems, R.layout.list_item,
                        new String[] {"name", "ip", "mac_address"}, new int[] {R.id.tv_item, R.id.iv_more});
                    
                    // Without this binder, SimpleAdapter would treat the IP string given to the
                    // ImageView as an image resource or URI.
                    deviceAdapter.setViewBinder((v, data, txt) -> bindImageItem(v, data, txt));
                    deviceList.setAdapter(deviceAdapter);
                    
                    deviceList.setOnItemClickListener((parent, v, position, id) -> onDeviceSelected(deviceCount, parent, v, position, id));
                }
            }
            
            // Reached from the scan ticks at counts 10 and 11. Clearing ready stops later ticks
            // from redrawing the list while connecting, and the PIN saved under the device's MAC
            // in the "PIN" preferences is used, or "" when none is saved.
            if (scanCount >= 10) {
                // connect automatically when only one device is found
                if (deviceItems.size() == 1 && !waitDevice) {
                    ready = false;
                    waitDevice = true;
                    loadingLayout.setVisibility(View.VISIBLE);
                        
                    AppSettings.streamUrl = deviceItems.get(0).get("name");
                    AppSettings.serverAddress = deviceItems.get(0).get("ip");

                    String macAddress = deviceItems.get(0).get("mac_address");
                    
                    SharedPreferences prefs = getSharedPreferences("PIN", MODE_PRIVATE);
                    String savedPin = prefs.getString(macAddress, "");
                    
                    connectToDevice(macAddress, savedPin);
                }
            }
        } catch (Exception e) {
            // do nothing
        }
    }
    
    /**
     * Returns true only for an ImageView given a String, which just makes the icon visible.
     * Returning false lets SimpleAdapter bind TextViews its default way.
     */
    private static boolean bindImageItem(View view, Object data, String textRepresentation) {
        if ((view instanceof ImageView) & (data instanceof String)) {
            ImageView iv = (ImageView) view;
            iv.setVisibility(View.VISIBLE);
            
            return true;
        }

        return false;
    }
    
    /**
     * Taps while a connection is running are ignored. Setting the scan count to 11 ends the tick
     * loop, and the tap position indexes deviceItems, which shares the adapter's order.
     */
    private void onDeviceSelected(int deviceCount, AdapterView parent, View view, int position, long id) {
        if (ready) {
            ready = false;
            
            try {
                scanCount = 11;
                stopScanService();
                
                loadingLayout.setVisibility(View.VISIBLE);
                
                AppSettings.streamUrl = deviceItems.get(position).get("name");
                AppSettings.serverAddress = deviceItems.get(position).get("ip");
                
                String macAddress = deviceItems.get(position).get("mac_address");
                
                SharedPreferences prefs = getSharedPreferences("PIN", MODE_PRIVATE);
                String savedPin = prefs.getString(macAddress, "");
                
                // sort Alpha
                List<JSONObject> songListArray = new ArrayList<>();
                // Rebuilds AppSettings.foundDevices keeping the first entry for each IP, as the
                // displayed list does. Later duplicates are not kept.
                Set<String> seenIps = new HashSet<>();
                for (int j = 0; j < AppSettings.foundDevices.length(); j++) {
                    JSONObject deviceObject = AppSettings.foundDevices.getJSONObject(j);
                    if (seenIps.add(deviceObject.getString("ip"))) {
                        songListArray.add(deviceObject);
                    }
                }
                
                // The shared AppSettings.foundDevices is replaced by the deduplicated list in
                // ascending name order before connecting.
                Collections.sort(songListArray, (a, b) -> compareDeviceNames(a, b));
            
                AppSettings.foundDevices = new JSONArray();
                for (int j = 0; j < songListArray.size(); j++) {
                    AppSettings.foundDevices.put(songListArray.get(j));
                }
                
                // Marks a device as chosen so the single-device auto-connect cannot start a second
                // connection.
                waitDevice = true;
                connectToDevice(macAddress, savedPin);
            } catch (Exception e) {
                // do nothing
            }
        }
    }
    
    /**
     * Ascending by name: the first argument's name is compared with the second's, whatever the
     * parameter names suggest. String.compareTo is case-sensitive, so "Kitchen" comes before
     * "bedroom" because 'K' is 75 and 'b' is 98. If the first argument has no "name", both stay ""
     * and the pair counts as equal.
     */
    private static int compareDeviceNames(JSONObject obj2, JSONObject obj1) {
        String name1 = "";
        String name2 = "";
                    
        try {
            name2 = obj2.getString("name");
            name1 = obj1.getString("name");
        } catch (JSONException ignored) {
            // do nothing   
        }
        
        return name2.compareTo(name1);
    }
    
    /**
     * Stops the scan service and its pending ticks so the list does not refresh behind the dialog,
     * and clears discoveryStatus so each new entry starts a fresh two-attempt cycle.
     */
    private void showWifiDialog() {
        try {
            stopScanService();
            loadingLayout.setVisibility(View.GONE);
            
            if (scanHandler != null) {
                scanHandler.removeCallbacksAndMessages(null);
            }

            discoveryStatus = "";
        
            SharedPreferences prefs = getSharedPreferences("wifi", MODE_PRIVATE);
            savedNetworks = new JSONArray();
            
            // Password
            View view = View.inflate(this, R.layout.password, null);
            
            TextView tvTitle = view.findViewById(R.id.tv_title);
            TextView tvSSID = view.findViewById(R.id.tv_ssid);
            
            // Info
            final ImageView ivClose = view.findViewById(R.id.iv_close);
            final LinearLayout llInstr = view.findViewById(R.id.ll_instr);
            final TextView tvInstr = view.findViewById(R.id.tv_instr);
            final TextView tvNotify = view.findViewById(R.id.tv_notify);
            
            tvTitle.setText(R.string.wifi_by_app);
        
            // The instruction text is underlined as a whole, and tapping it opens the help page.
            SpannableString spannableString = new SpannableString(getString(R.string.instruction));
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
            tvInstr.setText(spannableString);
            tvInstr.setOnClickListener(clickedView -> openHelpPage(clickedView));
            
            String msg = getResources().getString(R.string.msg_supported);
            // The "*" placeholder in the support notice is replaced by the feature label.
            tvNotify.setText(msg.replace("*", getString(R.string.wifi_by_app)));
            
            llInstr.setVisibility(View.VISIBLE);
        
            // SSID & Password
            final TextView tvMessage = view.findViewById(R.id.tv_msg);
        
            String ssidCol = getResources().getString(R.string.pls_enter_column);
            
            final RelativeLayout rlDropdown = view.findViewById(R.id.rl_ssid);
            final AutoCompleteTextView actvSSID = view.findViewById(R.id.act_ssid);
            
            final ImageView ivReset = view.findViewById(R.id.iv_reset);
            ivReset.setOnClickListener(clickedView -> clearSsid(actvSSID, clickedView));
        
            final EditText etPassword = view.findViewById(R.id.edit_pw);
        
            final ImageButton ibVisibility = view.findViewById(R.id.ib_visibility);
            final ImageButton ibVisibilityOff = view.findViewById(R.id.ib_visibility_off);

            // Marks the password as optional. Only the SSID is checked before sending.
            String pw = getString(R.string.pw) + " (" + getString(R.string.optional) + ")";
            etPassword.setHint(pw);
        
            String msg2;
            
            // When the network is hidden or its name is unknown, the user types the SSID with
            // suggestions from the remembered list. Otherwise the current name is shown and also
            // written into the hidden input, since saveWifiAndConnect always reads the SSID from
            // that field.
            if (currentWifiInfo.getHiddenSSID() || currentSsid.equals("")) {
                tvSSID.setVisibility(View.GONE);
                String histJson = prefs.getString("list", "");
                
                if (histJson == null) {
                    histJson = "";
                }
                
                if (!histJson.equals("")) {
                    // A stored list that is not valid JSON throws here, and the catch below
                    // returns to LaunchActivity.
                    savedNetworks = new JSONArray(histJson);

                    String[] ssids = new String[savedNetworks.length()];
                    for (int i = 0; i < savedNetworks.length(); i++) {
                        JSONObject obj = savedNetworks.getJSONObject(i);
                        ssids[i] = obj.getString("ssid");
                    }
                    
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, ssids);
                    adapter.notifyDataSetChanged();
                    
                    actvSSID.setAdapter(adapter);
                
                    // The suggestion list opens as soon as the field gains focus, without typing.
                    actvSSID.setOnFocusChangeListener((clickedView, hasFocus) -> showSsidDropdown(actvSSID, clickedView, hasFocus));
                }

                rlDropdown.setVisibility(View.VISIBLE);
                
                // Both field labels, joined by a quoted ampersand, replace the "*" in the shared
                // template. The same text becomes the warning toast for an empty SSID.
                msg2 = getResources().getString(R.string.wifi_name) + "\" & \"" + pw;
            } else {
                tvSSID.setText(currentSsid);
                tvSSID.setVisibility(View.VISIBLE);

                rlDropdown.setVisibility(View.GONE);
                actvSSID.setText(currentSsid);
            
                msg2 = getResources().getString(R.string.pw);
            }
            
            String msg1 = ssidCol.replace("*", msg2);
            String message = msg1 + "\n * " + getResources().getString(R.string.case_sensitive);
            tvMessage.setText(message);
        
            ibVisibility.setOnClickListener(clickedView -> showPassword(ibVisibility, ibVisibilityOff, etPassword, clickedView));
            ibVisibilityOff.setOnClickListener(clickedView -> hidePassword(ibVisibility, ibVisibilityOff, etPassword, clickedView));
                  
            final TextView tvReset = view.findViewById(R.id.tv_reset);
            final TextView tvCancel = view.findViewById(R.id.tv_cancel);
            final TextView tvConnect = view.findViewById(R.id.tv_ok);
            final ScrollView svWiFi = view.findViewById(R.id.sv);
            svWiFi.setVisibility(View.VISIBLE);
            
            LinearLayout psdLayout = view.findViewById(R.id.ll_option);
            psdLayout.setVisibility(View.VISIBLE);
        
            LinearLayout llWait = view.findViewById(R.id.ll_load);
            llWait.setVisibility(View.GONE);
  
            TextView tvWifi = view.findViewById(R.id.tv_wifi);
        
            // Only one credentials dialog exists at a time. The field is then pointed at the new
            // one, which the close, cancel and result paths dismiss.
            if (dialog != null) {
                dialog.dismiss();
            }
            
            dialog = new Dialog(context, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            
            // Closing hides the keyboard and resumes the scan check before the dialog goes away.
            // Once sending has started, the dismissal also cancels it unless the device has
            // already answered.
            ivClose.setOnClickListener(clickedView -> hideKeyboardThenCheck(imm, etPassword, clickedView));
        
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
        
            // remember the SSID and start sending the credentials
            tvConnect.setOnClickListener(clickedView -> saveWifiAndConnect(actvSSID, etPassword, message, imm, svWiFi, tvWifi, llWait, psdLayout, prefs, clickedView));
          
            tvReset.setOnClickListener(clickedView -> clearWifiFields(actvSSID, etPassword, clickedView));
            tvCancel.setOnClickListener(clickedView -> cancelWifiEntry(svWiFi, psdLayout, llWait, clickedView));
 
            // Back presses and outside taps cannot close the dialog, so every exit goes through
            // its buttons.
            dialog.setCancelable(false);
            dialog.show();
            etPassword.setSelected(true);
        } catch (Exception e) {
            // Any failure while building the dialog abandons this screen for LaunchActivity.
            returnToLaunchLater();
        }
    }
    
    /**
     * The PIN dialog is kept in a local, so the Wi-Fi dialog field is untouched. Submitting
     * restarts connectToDevice with the typed PIN for the same MAC.
     */
    private void showPinDialog(String macAddress) {
        try {
            String col = getResources().getString(R.string.pls_enter_column);
            final String message1 = col.replace("*", "PIN");
            
            View view = View.inflate(this, R.layout.pin, null);
            
            TextView tvTitle = view.findViewById(R.id.tv_title);
            tvTitle.setText(message1);
            
            final ImageView ivClose = view.findViewById(R.id.iv_close);
            
            final TextView tvMessage = view.findViewById(R.id.tv_msg);

            String col2 = getResources().getString(R.string.wrong_x);
            final String message2 = col2.replace("*", "PIN");
            
            tvMessage.setText(message2);
            
            // The wrong-PIN note shows only when AppSettings.pinAttempts is exactly 2.
            if (AppSettings.pinAttempts == 2) {
                tvMessage.setVisibility(View.VISIBLE);
            } else {
                tvMessage.setVisibility(View.GONE);
            }
            
            final EditText etPIN = view.findViewById(R.id.edit_pin);
            
            final TextView tvReset = view.findViewById(R.id.tv_reset);
            final TextView tvOK = view.findViewById(R.id.tv_ok);
        
            final Dialog pinDialog = new Dialog(this, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
            
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Closing re-enables list taps and hides the loading panel, so the user can pick
            // another device.
            ivClose.setOnClickListener(clickedView -> closePinDialog(imm, etPIN, pinDialog, clickedView));
            
            pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pinDialog.setContentView(view);
            
            // submit the entered PIN
            tvOK.setOnClickListener(clickedView -> submitPin(etPIN, message2, imm, pinDialog, macAddress, clickedView));
            tvReset.setOnClickListener(clickedView -> clearPin(etPIN, clickedView));
            
            pinDialog.setCancelable(false);
            pinDialog.show();
            etPIN.setSelected(true);
        } catch (Exception e) {
            // If the dialog cannot be built, list taps are enabled again.
            ready = true;
        }
    }
    
    /**
     * The clicked view is unused here and in the other static click helpers. The parameter only
     * matches the listener lambdas.
     */
    private static void clearSsid(AutoCompleteTextView clickedActvSSID, View clickedView) {
        clickedActvSSID.setText("");
    }
    
    private static void showSsidDropdown(AutoCompleteTextView targetActvSSID, View targetView, boolean hasFocus) {
        if (hasFocus) {
            targetActvSSID.showDropDown();
        }
    }
    
    /**
     * Masks the password with PasswordTransformationMethod and swaps which visibility button is
     * shown. hidePassword below does the reverse and shows the text plainly.
     */
    private static void showPassword(ImageButton clickedIbVisibility, ImageButton clickedIbVisibilityOff, EditText targetEtPassword, View clickedView) {
        clickedIbVisibility.setVisibility(View.GONE);
        clickedIbVisibilityOff.setVisibility(View.VISIBLE);
        targetEtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
    
    private static void hidePassword(ImageButton clickedIbVisibility, ImageButton clickedIbVisibilityOff, EditText targetEtPassword, View clickedView) {
        clickedIbVisibility.setVisibility(View.VISIBLE);
        clickedIbVisibilityOff.setVisibility(View.GONE);
        targetEtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }
    
    /**
     * The dismissal is in the finally block, so the dialog closes even when the scan check throws.
     */
    private void hideKeyboardThenCheck(InputMethodManager inputManager, EditText targetEtPassword, View clickedView) {
        try {
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(targetEtPassword.getWindowToken(), 0);
            }
            
            checkWifiAndScan();
        } catch (Exception e) {
            // do nothing
        } finally {
            dialog.dismiss();
        }
    }
    
    /**
     * Clears both fields but keeps the suggestion list attached.
     */
    private static void clearWifiFields(AutoCompleteTextView targetActvSSID, EditText clickedEtPassword, View clickedView) {
        targetActvSSID.setText(null);
        clickedEtPassword.setText(null);
    }
    
    /**
     * An empty status sends handleDiscoveryResult into its default branch, which cancels sending,
     * dismisses this dialog, shows the connection-failure toast and opens a fresh dialog. The
     * visibility changes afterwards affect the views of the dismissed dialog.
     */
    private void cancelWifiEntry(ScrollView clickedSvWiFi, LinearLayout clickedPsdLayout, LinearLayout clickedLlWait, View clickedView) {
        discoveryStatus = "";
        handleDiscoveryResult();
            
        clickedSvWiFi.setVisibility(View.VISIBLE);
        clickedPsdLayout.setVisibility(View.VISIBLE);
        clickedLlWait.setVisibility(View.GONE);
    }
    
    /**
     * Both inputs are trimmed, so an SSID of spaces counts as empty and only shows the toast.
     * After a valid SSID, the form is swapped for the waiting panel, and the wait counter is reset
     * before sending starts, since the poll compares it with 120.
     */
    private void saveWifiAndConnect(AutoCompleteTextView clickedActvSSID, EditText clickedEtPassword, 
            String fillMsg, InputMethodManager clickedImm, ScrollView clickedSvWiFi, 
            TextView clickedTvWifi, LinearLayout clickedLlWait, LinearLayout clickedPsdLayout, SharedPreferences clickedPrefs,
            View clickedView) {

        try {
            selectedSsid = clickedActvSSID.getText().toString().trim();
            selectedPassword = clickedEtPassword.getText().toString().trim();
            // validate SSID
            if (selectedSsid.equals("")) {
                Toast.makeText(getApplicationContext(), fillMsg, Toast.LENGTH_SHORT).show();
            } else {
                if (clickedImm != null) {
                    clickedImm.hideSoftInputFromWindow(clickedEtPassword.getWindowToken(), 0);
                }
                
                clickedSvWiFi.setVisibility(View.GONE);
                clickedTvWifi.setText(selectedSsid);
                clickedLlWait.setVisibility(View.VISIBLE);
                clickedPsdLayout.setVisibility(View.GONE);
                
                waitCount = 0;
                
                startWaitingForDiscovery();
                
                SharedPreferences.Editor editor = clickedPrefs.edit();
                
                // The SSID is appended and the list written back under "list" only when the
                // serialized list does not already contain its text.
                if (!savedNetworks.toString().contains(selectedSsid)) {
                    JSONObject wifiObject = new JSONObject();
                    wifiObject.put("ssid", selectedSsid); 

                    savedNetworks.put(wifiObject);
                    
                    editor.putString("list", savedNetworks.toString());
                    editor.apply();
                }
            }
        } catch (Exception e) {
            // On failure the dialog is dismissed, which also cancels any send task already
            // attached to it.
            dialog.dismiss();
        }
    }
        
    /**
     * Broadcasts the encoded Wi-Fi credentials over UDP and listens for the device's acknowledgement.
     */
    private static class DiscoveryTask extends AsyncTask<Void, Void, Void> implements DialogInterface.OnDismissListener {

        /**
         * Nothing in this class writes to this buffer. Only the length of each datagram changes,
         * taken in order from PacketEncoder.getOutput(). A length above 1500 makes the
         * DatagramPacket constructor throw, and broadcastPacket skips that packet.
         */
        private final byte[] receiveBuffer = new byte[1500]; 
        private PacketEncoder settings;
        private DatagramSocket sendSocket;
        private DatagramSocket receiveSocket;
        /**
         * Byte value counted in replies as the sign of an acknowledgement, taken from the
         * encoder's getSalt.
         */
        private char responseMarker;
        /**
         * Written by the listener thread and read by the sending thread and the UI thread, so it
         * is volatile for cross-thread visibility.
         */
        private volatile boolean found = false;

        public DiscoveryTask(PacketEncoder settings) {
            this.responseMarker = settings.getSalt();
            this.settings = settings; 
        }

        /**
         * Cancellation and the acknowledgement are checked only at indices 0, 200, 400 and so on,
         * so up to 199 more packets can go out after a reply. With the 4 ms pause per packet that
         * is roughly 0.8 s. For example, 1000 sizes are checked at 0, 200, 400, 600 and 800 and
         * take at least 4 s to send.
         */
        @Override
        protected Void doInBackground(Void... args) {
            try {
                sendSocket = new DatagramSocket();
                sendSocket.setBroadcast(true);

                int[] outputPackets = settings.getOutput();  
                for (int i = 0; i < outputPackets.length; i++) {
                    broadcastPacket(outputPackets[i]);  
                    if (i % 200 == 0) {
                        if (isCancelled() || found) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // do nothing
            }

            return null;
        }

        /**
         * Runs on the UI thread, so the listener thread is started before doInBackground sends
         * anything.
         */
        @Override
        protected void onPreExecute() {
            new Thread(() -> listenForResponses()).start();
        }

        private void broadcastPacket(int packetSize) {
            try {
                // The broadcast address is resolved again for each packet, and the datagram goes
                // to port 10000, the same port the listener binds.
                DatagramPacket datagram = new DatagramPacket(receiveBuffer, packetSize, InetAddress.getByName(AppSettings.broadcastAddress), 10000);
                sendSocket.send(datagram);
                Thread.sleep(4);  
            } catch (Exception e) {
                // do nothing
            }
        }

        /**
         * After cancel, AsyncTask calls this instead of onPostExecute, so discoveryStatus keeps
         * its previous value.
         */
        @Override
        protected void onCancelled(Void result) {
            // do nothing
        }

        /**
         * On the UI thread once sending ends without cancellation. Example: a first attempt with
         * status "" and no reply gives "resend"; handleDiscoveryResult sets "retry" and sends
         * again, and a second silent attempt gives "fail".
         */
        @Override
        protected void onPostExecute(Void result) {
            if (sendSocket != null) {
                sendSocket.close();
            }

            discoveryStatus = found ? "done" : (discoveryStatus.equals("retry") ? "fail" : "resend");
        }

        /**
         * Binds port 10000 with address reuse so it can share the port. The one-second timeout
         * makes the loop recheck the task status at least once a second. Marker bytes are counted
         * across all datagrams together: three replies with two marker bytes each give counts 2, 4
         * and 6, and the third reply sets found.
         */
        private void listenForResponses() {
            byte[] packetBytes = new byte[15000]; 
   
            try {
                if (receiveSocket != null) {
                    receiveSocket.close();
                }

                receiveSocket = new DatagramSocket(null);
                receiveSocket.setReuseAddress(true);
                receiveSocket.bind(new java.net.InetSocketAddress(10000));
                DatagramPacket datagram = new DatagramPacket(packetBytes, packetBytes.length);
                int count = 0;
                
                receiveSocket.setSoTimeout(1000); 

                // Runs until the task reaches FINISHED, after onPostExecute or onCancelled, or
                // until the acknowledgement breaks out of it. Receive timeouts and other errors
                // are ignored and the loop continues.
                while (getStatus() != AsyncTask.Status.FINISHED) {
                    try {
                        receiveSocket.receive(datagram);
                                        
                        byte[] response = datagram.getData();
                        for (int k = datagram.getOffset(); k < datagram.getOffset() + datagram.getLength(); k++) {
                            byte b = response[k];
                            if (b == responseMarker) {
                                count++;
                            }
                        }

                        if (count > 5) {
                            found = true;
                            break;
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                }

                receiveSocket.close();
            } catch (SocketException e) {
                if (receiveSocket != null) {
                    receiveSocket.close();
                }
            }
        }

        /**
         * Dismissing the dialog stops sending, unless the device has already answered.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (found) {
                return;
            }

            cancel(true);
        }
    }
   
    /**
     * Each call builds a new encoder from the stored SSID and password. The first poll runs after
     * 500 ms and later ones every second, until the status becomes "done", "resend" or "fail", or
     * 120 polls pass, about two minutes. "retry" counts as still waiting. An exception in a poll
     * restarts the whole attempt.
     */
    private void startWaitingForDiscovery() {

        try {
            stopScanService();
        
            discoveryTask = new DiscoveryTask(new PacketEncoder(selectedSsid, selectedPassword));
            discoveryTask.execute();
            final DiscoveryTask task = discoveryTask;
            // The dismiss listener is bound to this particular task, so dismissing the dialog
            // affects only the current attempt.
            dialog.setOnDismissListener(d -> stopDiscoveryOnDismiss(task, d));
        
            if (waitHandler != null) {
                waitHandler.removeCallbacksAndMessages(null);
            }
        
            waitHandler = new Handler();
            waitHandler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        waitCount++;
                    
                        if ((!discoveryStatus.equals("") && !discoveryStatus.equals("retry")) || 
                            waitCount > 120) {
                            handleDiscoveryResult();
                        } else {
                            waitHandler.postDelayed(this, 1000);
                        }
                    } catch (Exception e) {
                        startWaitingForDiscovery();
                    }
                }
            }, 500);
        } catch (Exception e) {
            // do nothing
        }
    }
    
    /**
     * Stops the status poll when dismissal happens before any acknowledgement, so no result
     * handling follows a user close.
     */
    private void stopDiscoveryOnDismiss(DiscoveryTask task, DialogInterface dismissedDialog) {
        task.onDismiss(dismissedDialog);
        if (!task.found && waitHandler != null) {
            waitHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Always stops scanning, the poll and the current task first. "done" leaves for LaunchActivity
     * after one second with "done" as the extra. "resend" after a timeout reports failure, and
     * otherwise starts the single retry. Every other status, including "fail" and a timed-out
     * "retry" or "", reports failure and reopens the dialog.
     */
    public void handleDiscoveryResult() {
     
        try {
            stopScanService();

            if (waitHandler != null) {
                waitHandler.removeCallbacksAndMessages(null);
            }
        
            if (discoveryTask != null) {
                discoveryTask.cancel(true);
                discoveryTask = null;
            }
        
            switch (discoveryStatus) {
                case "done":
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                
                    if (scanHandler != null) {
                        scanHandler.removeCallbacksAndMessages(null);
                    }
                
                    returnToLaunchLater();
                    break;
                
                case "resend":
                    if (waitCount > 120) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    
                        Toast.makeText(this, R.string.conn_fail, Toast.LENGTH_LONG).show();
                        showWifiDialog();  
                    } else {
                        discoveryStatus = "retry";
                        waitCount = 0;
                        startWaitingForDiscovery();
                    }
                    
                    break;
                
                default:
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                
                    Toast.makeText(this, R.string.conn_fail, Toast.LENGTH_LONG).show();
                    showWifiDialog();
                    
                    break;
            }
        } catch (Exception e) {
            // On any exception the loading panel is hidden so the screen does not stay blocked.
            loadingLayout.setVisibility(View.GONE);
        }
    }      
    
    /**
     * Sends the "stop" option to ScanService, using startForegroundService on API 26 and later.
     * Also clears every scan tick and any pending switch to LaunchActivity posted on scanHandler.
     */
    public void stopScanService() {
        try {
            scanLayout.setVisibility(View.GONE);
            
            Intent intent = new Intent();
            intent.setClass(this, ScanService.class);
            intent.putExtra("option", "stop");
            
            if (android.os.Build.VERSION.SDK_INT >= 26)
                startForegroundService(intent);
            else
                startService(intent);
            
            if (scanHandler != null) {
                scanHandler.removeCallbacksAndMessages(null);
            }
            
            connectHandler = new Handler();
        } catch (Exception e) {
            // do nothing
        }
    }  
    
    /**
     * The finally block always re-enables list taps, hides the loading panel and closes the
     * dialog, even if hiding the keyboard fails.
     */
    private void closePinDialog(InputMethodManager clickedImm, EditText clickedEtPIN, Dialog clickedDialog, View clickedView) {
        try {            
            if (clickedImm != null) {
                clickedImm.hideSoftInputFromWindow(clickedEtPIN.getWindowToken(), 0);
            }
        } catch (Exception e) {
            // do nothing
        } finally {
            ready = true;
            loadingLayout.setVisibility(View.GONE);
            clickedDialog.dismiss();
        }
    }
    
    /**
     * An empty PIN only shows the wrong-PIN text as a toast and leaves the dialog open. Otherwise
     * the connection restarts with the typed PIN, which is stored only if the device then reports
     * "Y".
     */
    private void submitPin(EditText clickedEtPIN, String fillMsg, InputMethodManager clickedImm, Dialog clickedDialog, String macAddress, View clickedView) {
        try {
            String pin = clickedEtPIN.getText().toString().trim();
            // validate PIN
            if (pin.equals("")) {
                Toast.makeText(getApplicationContext(), fillMsg, Toast.LENGTH_SHORT).show();
            } else {
                if (clickedImm != null) {
                    clickedImm.hideSoftInputFromWindow(clickedEtPIN.getWindowToken(), 0);
                }

                clickedDialog.dismiss();
                connectToDevice(macAddress, pin);
            }
        } catch (Exception e) {
            clickedDialog.dismiss();
        }
    }
    
    private static void clearPin(EditText clickedEtPIN, View clickedView) {
        clickedEtPIN.setText(null);
    }
    
    /**
     * Constructs InitLoader with the PIN and reads the outcome only through AppSettings.pinState.
     * The counter is reset so each attempt gets its own 15-poll limit.
     */
    private void connectToDevice(String macAddress, String savedPin) {

        try {
            new InitLoader(savedPin);
            AppSettings.alexaRegion = android.os.Build.MANUFACTURER;
        
            connectWaitCount = 0;
        
            Bundle bundle = new Bundle();
            bundle.putString("MAC", macAddress);
            bundle.putString("PIN", savedPin);
            
            // The Message is never sent. It only holds the MAC and PIN in a Bundle for the
            // runnable to read back.
            final Message message = new Message();
            message.setData(bundle);
            
            connectHandler = new Handler();
            // Polls every 500 ms while the state is still "I". Example: if the state never
            // changes, the 16th poll, about eight seconds in, hands over anyway and is treated as
            // a failure.
            connectHandler.postDelayed(new Runnable() {
                public void run() {
                    connectWaitCount++;
                        
                    if (!AppSettings.pinState.equals("I") || connectWaitCount > 15) {
                        String macAddress = message.getData().getString("MAC", "");
                        String savedPin = message.getData().getString("PIN", "");
                        
                        handleConnectionState(macAddress, savedPin);
                    } else {
                        connectHandler.postDelayed(this, 500);
                    }
                }
            }, 500);
        } catch (Exception e) {
            returnToLaunchLater();
        }
    }
    
    /**
     * "Y" saves the PIN under the MAC so the next selection reuses it, then moves on. "P" asks for
     * a PIN. "E" or a timeout shows an error. Any other state before the time limit leaves the
     * screen as it is.
     */
    private void handleConnectionState(String macAddress, String savedPin) {
        try {
            if (AppSettings.pinState.equals("Y")) {
                AppSettings.pinPreferenceKey = macAddress;
                AppSettings.pinCode = savedPin;
                
                SharedPreferences prefs = getSharedPreferences("PIN", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(macAddress, savedPin);
                editor.apply();
            
                Intent intent = new Intent();
                Class nextClass;
            
                // A logged-in state goes to WifiActivity. Otherwise a retry count of exactly 1
                // takes the LoginService path, and any other count goes straight to MainActivity.
                if (AppSettings.isLoggedIn) {
                    nextClass = WifiActivity.class;
                } else {
                    AppSettings.isSearching = true;
                    
                    ServiceStarter serviceStarter = new ServiceStarter(context);
                    
                    if (AppSettings.retryCount == 1) {
                        AppSetup preparer = new AppSetup(context);
                    
                        ready = false;
                        // The login wait below polls for this exact label to change.
                        AppSettings.updatingLabel = "Updating";
                
                        Intent serviceIntent = new Intent();
                        serviceIntent.setClass(context, LoginService.class);
                        
                        if (Build.VERSION.SDK_INT >= 26) {
                            startForegroundService(serviceIntent);
                        } else {
                            startService(serviceIntent);
                        }
                    
                        if (loginHandler != null) {
                            loginHandler.removeCallbacksAndMessages(null);
                        }
                    
                        loginHandler = new Handler();
                        // Waits with no time limit until updatingLabel changes from "Updating",
                        // checking every 500 ms after a first 200 ms delay. It then loads the
                        // tables the sync saved and opens MainActivity.
                        loginHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (AppSettings.updatingLabel.equals("Updating")) {
                                    loginHandler.postDelayed(this, 500);
                                } else {
                                    if (loginHandler != null) {
                                        loginHandler.removeCallbacksAndMessages(null);
                                        ready = true;
                                        new AppSetup(DeviceActivity.this);
                                        intent.setClass(DeviceActivity.this, MainActivity.class);
                                        launchAndFinish(intent);
                                    }
                                }
                            }
                        }, 200);
                    
                        // Returning here keeps the immediate launch below from running. The intent
                        // created above is launched from the handler once the wait ends.
                        return;
                    } else {
                        nextClass = MainActivity.class;
                    }
                }
                
                intent.setClass(this, nextClass);
                launchAndFinish(intent);
            } else if (AppSettings.pinState.equals("P")) {
                stopScanService();
                showPinDialog(macAddress);
            } else if (AppSettings.pinState.equals("E") || connectWaitCount > 15) {
                ready = true;
                stopScanService();
            
                // Each name is matched as a substring of AppSettings.deviceId. Example: a deviceId
                // containing "ETIMEDOUT" gives the restart notice and leaves the user on the list
                // with taps enabled.
                String[] errors = {"ECONNREFUSED", "EHOSTUNREACH", "ECONNRESET", "ETIMEDOUT", "Timeout", "NoRouteToHostException", "FileNotFoundException", "cipherSuite", "EOFException", "SocketException", "Failed to connect"};
            
                boolean retryFlag = false;
                for (String error : errors) {
                    if (AppSettings.deviceId.contains(error)) {
                        retryFlag = true;
                        break;
                    }
                }
            
                String statusMsg = retryFlag ? "RESTART" : "";
                showScanError(statusMsg);
            }
        } catch (Exception e) {
            // do nothing
        }
    }
    
    /**
     * "RESTART" shows the restart notice and stays on this screen, and "ERROR" shows the generic
     * error. Any other value shows the reconnect notice and returns to LaunchActivity.
     */
    private void showScanError(String statusMsg) {
        ready = true;
        loadingLayout.setVisibility(View.GONE);
        scanLayout.setVisibility(View.GONE);
        
        String message;
        
        switch (statusMsg) {
            case "RESTART":
                message = getResources().getString(R.string.notice_restart);
                
                break;
            
            case "ERROR":
                message = getResources().getString(R.string.error);
                
                break;
            
            default:
                message = getResources().getString(R.string.notice_recon);
                returnToLaunchLater();
                
                break;
        }
        
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * A device with no app for the view intent throws ActivityNotFoundException, which becomes a
     * short error toast.
     */
    private void openHelpPage(View clickedView) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.vendor.example/airlink.php"));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Passes discoveryStatus to LaunchActivity as the "stu" extra, then finishes so this screen is
     * not left on the back stack. Callers set navigate first.
     */
    private void openLaunchActivity() {
        Bundle bundle = new Bundle();
        bundle.putString("stu", discoveryStatus);
        
        Intent intent = new Intent();
        intent.setClass(context, LaunchActivity.class);
        intent.putExtras(bundle);

        startActivity(intent);
        finish();
    }
    
    /**
     * Same ascending, case-sensitive name order as compareDeviceNames. Missing names fall back to
     * "".
     */
    private static int compareDeviceNamesAlpha(JSONObject jsonObject2, JSONObject jsonObject1) {
        String name1 = "";
        String name2 = "";
                    
        try {
            name2 = jsonObject2.getString("name");
            name1 = jsonObject1.getString("name");
        } catch (JSONException ignored) {
            // do nothing
        }
        
        return name2.compareTo(name1);
    }
    
    /**
     * Uses its own local dialog, leaving the Wi-Fi dialog field untouched. The close icon just
     * dismisses it, and confirming quits.
     */
    public void showQuitDialog() {
        View view = View.inflate(this, R.layout.alert, null);
            
        TextView tvAlertTitle = view.findViewById(R.id.tv_alert_title);
        TextView tvAlertMsg = view.findViewById(R.id.tv_alert_msg);
        
        TextView tvConfirm = view.findViewById(R.id.tv_ok);
        ImageView ivClose = view.findViewById(R.id.iv_close);
        
        tvAlertTitle.setText(R.string.quit);
        tvAlertMsg.setText(R.string.msg_exit);

        final Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
        
        ivClose.setOnClickListener(clickedView -> dismissDialog(dialog, clickedView));
            
        tvConfirm.setText(R.string.yes);
        
        tvConfirm.setOnClickListener(clickedView -> quitApp(dialog, clickedView));
            
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        
        dialog.setCancelable(false);
        dialog.show();
    }
    
    private static void dismissDialog(Dialog clickedDialog, View clickedView) {
        clickedDialog.dismiss();
    }
    
    /**
     * Finishes and then kills the process at once, so the process ends regardless of what
     * onDestroy would do.
     */
    private void quitApp(Dialog clickedDialog, View clickedView) {
        clickedDialog.dismiss();
        loadingLayout.setVisibility(View.VISIBLE);

        stopScanService();
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    /**
     * Sets navigate before finishing, so onStop stores false in isAutoPlay and onDestroy leaves
     * the process running for the next activity.
     */
    private void launchAndFinish(Intent targetIntent) {
        navigate = true;
        startActivity(targetIntent);
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }
}
