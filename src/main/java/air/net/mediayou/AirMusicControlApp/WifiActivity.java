/*
 * Lets the user pick a Wi-Fi network for the server at AppSettings.serverAddress and send it
 * credentials. onCreate checks the local address and starts a scan. startScan asks for /wifilist,
 * parseWifiList turns the XML reply into JSON entries, and showWifiList sorts them and binds them
 * to the list. Tapping an entry opens the password dialog for locked networks, and connectWifi
 * hands the encoded values to ConnectTask, which ends in showConnectResult. The static uiHandler
 * and the idle flag tie these steps together, and errors while scanning or parsing lead to
 * exitWifiSetup, which restarts the app.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app2.AppSettings;

public class WifiActivity extends AppCompatActivity {
    /**
     * Set to this only after the local-address check in onCreate passes; used as the Context for
     * intents, dialogs and the exit helpers.
     */
    private Activity activity;

    private LinearLayout failLayout;
    private LinearLayout loadingLayout;
    private LinearLayout successLayout;
    private ListView wifiList;
    private TextView okText;
    private TextView statusText;
    private TextView connectWifiText;
    private TextView ssidText;
    private FrameLayout resultLayout;
    /**
     * Static so ConnectTask and ConnectResultCheck can post on it. Each scan or connect step
     * replaces it with a new Handler bound to the calling thread's looper, and pending retries
     * re-post through whichever instance the field holds at that moment.
     */
    static Handler uiHandler;

    /**
     * True once the user leaves by back, quit or restart; onStop copies its negation into
     * AppSettings.isAutoPlay, which decides whether onDestroy sends the quit message to
     * AppService.
     */
    private boolean exiting;
    /**
     * Guards against overlapping work. It is cleared when a scan or a network tap starts, and set
     * again when the list appears, the password dialog is closed or fails to build, or a
     * connection attempt fails.
     */
    private boolean idle;

    @Override
    public void onBackPressed() {
        // Marking the exit first means onStop leaves isAutoPlay false, so onDestroy sends no quit
        // message to AppService.
        exiting = true;
        Intent intent = new Intent();
        intent.setClass(activity, LaunchActivity.class);
        startActivity(intent);
        finish();
    }

    public void showQuitDialog() {
        View dialogView = View.inflate(this, R.layout.alert, null);

        TextView tvAlertTitle = dialogView.findViewById(R.id.tv_alert_title);
        TextView tvAlertMsg = dialogView.findViewById(R.id.tv_alert_msg);
        TextView tvOk = dialogView.findViewById(R.id.tv_ok);
        ImageView ivClose = dialogView.findViewById(R.id.iv_close);

        tvAlertTitle.setText(R.string.quit);
        tvAlertMsg.setText(R.string.msg_exit);
        Dialog dialog = new Dialog(this, R.style.Theme_AppCompat_Light_Dialog_MinWidth);

        ivClose.setOnClickListener(v -> dismissDialog(dialog, v));
        tvOk.setText(R.string.yes);
        tvOk.setOnClickListener(v -> quitApp(dialog, v));

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        // Not cancelable, so only the close icon or the yes button can dismiss it.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.action_rescan).setVisible(true);
        menu.findItem(R.id.action_home).setVisible(false);
        menu.findItem(R.id.action_quit).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Rescan goes through startScan, which ignores the request while idle is false.
        if (id == R.id.action_rescan) {
            startScan();
            return true;
        } else if (id == R.id.action_quit) {
            showQuitDialog();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void startScan() {
        try {
            // Only one scan or connect runs at a time; a rescan during a pending request does
            // nothing.
            if (idle) {
                idle = false;

                loadingLayout.setVisibility(View.VISIBLE);
                statusText.setText(R.string.scan);
                statusText.setVisibility(View.VISIBLE);

                uiHandler = new Handler();
                // The first step runs 100 ms later and retries every 500 ms until a session is
                // ready before asking for /wifilist.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppSettings.isSessionReady) {
                            String url = "http://" + AppSettings.serverAddress + "/wifilist";
                            // Constructed with 0 where the connect request passes 30000; the reply
                            // is read back from AppSettings.serverResponse once isSessionReady
                            // holds again.
                            new HttpRequest(url, 0);

                            uiHandler = new Handler();
                            // The second step starts one second after the request and polls every
                            // second on the same thread before handing over to parseWifiList.
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppSettings.isSessionReady) {
                                        parseWifiList();
                                    } else {
                                        uiHandler.postDelayed(this, 1000);
                                    }
                                }
                            }, 1000);

                        } else {
                            uiHandler.postDelayed(this, 500);
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {
            // Any exception while scheduling abandons Wi-Fi setup and restarts the app.
            exitWifiSetup();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_list);

        AllApplication.getInstance().addActivity(this);

        // Without a resolved local address the app is restarted and onCreate returns before any
        // view is looked up or a scan starts.
        if (!new NetworkAddressResolver().resolveLocalAddress(this)) {
            exitWifiSetup();
            return;
        }

        activity = this;

        // idle must be true here or the startScan call at the end would do nothing.
        idle = true;
        exiting = false;

        loadingLayout = findViewById(R.id.ll_load);
        statusText = findViewById(R.id.tv_stu);
        resultLayout = findViewById(R.id.fl_result);
        successLayout = findViewById(R.id.ll_success);
        connectWifiText = findViewById(R.id.tv_connect_wifi);
        failLayout = findViewById(R.id.ll_fail);
        ssidText = findViewById(R.id.tv_ssid);
        okText = findViewById(R.id.tv_ok);
        wifiList = findViewById(R.id.list);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off the spinner is replaced by a notice, but the scan below is still started;
        // a null WifiManager skips this check.
        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            loadingLayout.setVisibility(View.GONE);

            TextView txtEmpty = findViewById(R.id.tv_empty);
            txtEmpty.setVisibility(View.VISIBLE);
            txtEmpty.setText(R.string.notice_wifi);
        }

        Toolbar toolbar = findViewById(R.id.tb);
        toolbar.setTitle(R.string.wifi_setting);
        setSupportActionBar(toolbar);

        startScan();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // onStop sets isAutoPlay from exiting, so the quit message goes out only when the screen
        // was stopped without an explicit exit.
        if (AppSettings.isAutoPlay) {
            Intent intent = new Intent();
            intent.putExtra("path", "quit");
            intent.setClass(activity, AppService.class);
            startService(intent);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            AppSettings.isAutoPlay = !exiting;
        } catch (Exception ignore) {
        }
   }

    private void parseWifiList() {
        JSONArray jsonArray = new JSONArray();
        JSONObject wifiJSON;
        String currentTag;
        // The shared reply left by the /wifilist request; a null reply throws inside the try and
        // ends setup.
        String netData = AppSettings.serverResponse;

        try {
            // Replies containing INVALID_CMD or equal to Error skip parsing; the same test after
            // the try sends them to exitWifiSetup.
            if (!(netData.contains("INVALID_CMD") || netData.equals("Error"))) {
                wifiJSON = new JSONObject();

                XmlPullParserFactory serverConfigFactory = XmlPullParserFactory.newInstance();
                serverConfigFactory.setNamespaceAware(true);
                XmlPullParser xmlPullParser = serverConfigFactory.newPullParser();
                xmlPullParser.setInput(new StringReader(netData));

                int eventType = xmlPullParser.getEventType();
                currentTag = null;
                // Text inside ssid, encryption and signal tags goes into the current JSON entry,
                // and the closing signal tag finishes it, so each entry must end with signal. For
                // example ssid Home, encryption Y, signal 3 yields
                // {"ssid":"Home","lock":"Y","signal":"3"}.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        currentTag = xmlPullParser.getName();
                    } else if (eventType == XmlPullParser.TEXT) {
                        if (currentTag != null) {
                            String text;
                            switch (currentTag) {
                                case "ssid":
                                    text = xmlPullParser.getText();
                                    if (text != null) {
                                        wifiJSON.put("ssid", text);
                                    }
                                    break;
                                case "encryption":
                                    text = xmlPullParser.getText();
                                    // Encryption falls back to N and signal to 0 when the parser
                                    // returns no text.
                                    if (text == null) {
                                        text = "N";
                                    }
                                    wifiJSON.put("lock", text);
                                    break;
                                case "signal":
                                    text = xmlPullParser.getText();
                                    if (text == null) {
                                        text = "0";
                                    }
                                    wifiJSON.put("signal", text);
                                    break;
                            }
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        // Clearing the tag on every end tag keeps whitespace between elements from
                        // overwriting the stored values.
                        currentTag = null;
                        if (xmlPullParser.getName().equals("signal")) {
                            // An entry without an ssid is dropped, but a fresh entry is started
                            // either way, so one network's fields never leak into the next.
                            if (!wifiJSON.isNull("ssid")) {
                                jsonArray.put(wifiJSON);
                            }
                            wifiJSON = new JSONObject();
                        }
                    }
                    eventType = xmlPullParser.next();
                }
            }
        } catch (Exception e) {
            exitWifiSetup();
            return;
        }
        // Error replies restart the app; otherwise the parsed array, even if empty, goes to
        // showWifiList, which restarts the app on an empty list.
        if (netData.contains("INVALID_CMD") || netData.equals("Error")) {
            exitWifiSetup();
        } else {
            showWifiList(jsonArray);
        }
    }

    private void exitWifiSetup() {
        // Setting exiting before restarting keeps onStop from enabling auto-play.
        exiting = true;
        AllApplication.getInstance().restartApp(activity);
    }

    /**
     * wifi列表适配器
     */
    private class WifiListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<HashMap<String, String>> list_wifi;

        /**
         * Also points the activity's wifiList field at the given list view; each entry is a map
         * with ssid, signal and lock keys built by showWifiList.
         */
        WifiListAdapter(Context context, ListView listView, ArrayList<HashMap<String, String>> wifiArray) {
            inflater = LayoutInflater.from(context);
            wifiList = listView;
            list_wifi = wifiArray;
        }

        @Override
        public int getCount() {
            return list_wifi.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return placeholders; each row carries its own data through the
            // click listener set in getView.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            String ssid;
            String signal;
            String lock;
            Bitmap bMap;
            int resId;
            Resources res;

            final HashMap<String, String> wifiList = list_wifi.get(position);
            ssid = wifiList.get("ssid");
            signal = wifiList.get("signal");
            lock = wifiList.get("lock");

            // Rows are recycled through a ViewHolder kept in the view tag, so new rows do the view
            // lookups and reused rows read them back.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.wifi_item, parent, false);

                viewHolder = new ViewHolder();

                viewHolder.ssidTextView = convertView.findViewById(R.id.tv_wifi);
                viewHolder.imageView = convertView.findViewById(R.id.iv_wifi);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                viewHolder.imageView = convertView.findViewById(R.id.iv_wifi);
            }

            // Missing values become empty strings so the string switches below fall through to the
            // default icon instead of throwing.
            if (signal == null)
                signal = "";
            if (lock == null)
                lock = "";

            // Locked networks use the lock icons: signal 0 to 3 maps to ic_wifi_lock_1, _2, _3 and
            // ic_wifi_lock, and anything else, such as 4 or an empty string, shows ic_wifi_lock_0.
            if (lock.equals("Y")) {
                switch (signal) {
                    case "0":
                        resId = 0;
                        break;
                    case "1":
                        resId = 1;
                        break;
                    case "2":
                        resId = 2;
                        break;
                    case "3":
                        resId = 3;
                        break;
                    default:
                        resId = -1;
                }

                res = getResources();
                switch (resId) {
                    case 0:
                        resId = R.drawable.ic_wifi_lock_1;
                        break;
                    case 1:
                        resId = R.drawable.ic_wifi_lock_2;
                        break;
                    case 2:
                        resId = R.drawable.ic_wifi_lock_3;
                        break;
                    case 3:
                        resId = R.drawable.ic_wifi_lock;
                        break;
                    default:
                        resId = R.drawable.ic_wifi_lock_0;
                }
                bMap = BitmapFactory.decodeResource(res, resId);
            } else {
                // Open networks follow the same mapping with the ic_signal_wifi icons.
                switch (signal) {
                    case "0":
                        resId = 0;
                        break;
                    case "1":
                        resId = 1;
                        break;
                    case "2":
                        resId = 2;
                        break;
                    case "3":
                        resId = 3;
                        break;
                    default:
                        resId = -1;
                }

                res = getResources();
                switch (resId) {
                    case 0:
                        resId = R.drawable.ic_signal_wifi_1;
                        break;
                    case 1:
                        resId = R.drawable.ic_signal_wifi_2;
                        break;
                    case 2:
                        resId = R.drawable.ic_signal_wifi_3;
                        break;
                    case 3:
                        resId = R.drawable.ic_signal_wifi;
                        break;
                    default:
                        resId = R.drawable.ic_signal_wifi_0;
                }
                bMap = BitmapFactory.decodeResource(res, resId);
            }

            // lock is copied into an effectively final local so the lambda can capture it after
            // the null replacement above.
            String lockState = lock;
            // Setting a listener on every bind replaces the one left by the row's previous
            // position.
            convertView.setOnClickListener(v -> onWifiClicked(lockState, ssid, v));

            viewHolder.ssidTextView.setText(ssid);
            viewHolder.imageView.setImageBitmap(bMap);

            return convertView;
        }

        private void onWifiClicked(String lock, String ssid, View v) {
            // A tap is ignored while a scan or connect is pending; lock Y opens the password
            // dialog and any other value joins with an empty password.
            if (idle) {
                idle = false;
                if (lock.equals("Y"))
                    showPasswordDialog(ssid);
                else
                    connectWifi(ssid, "");
            }
        }

        private class ViewHolder {
            TextView ssidTextView;
            ImageView imageView;
        }
    }

    final void showConnectResult(String ssid) {
        try {
            // The join counts as successful when the reply contains OK anywhere.
            if (AppSettings.serverResponse.contains("OK")) {
                // The template's * becomes the network name, which is then coloured; for example a
                // template "Joined *" with ssid "Cafe" gives "Joined Cafe" and colours indices 7
                // to 11, found by the first occurrence of the name.
                String txt = getString(R.string.wifi_connect).replace("*", ssid);
                int startIndex = txt.indexOf(ssid);
                int endIndex = startIndex + ssid.length();
                SpannableStringBuilder style = new SpannableStringBuilder(txt);
                style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_focus)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                connectWifiText.setText(style);
                okText.setText(R.string.msg_restart_app);
                successLayout.setVisibility(View.VISIBLE);
                failLayout.setVisibility(View.GONE);
            }  else{
                ssidText.setText(ssid);
                okText.setText(R.string.ok);
                successLayout.setVisibility(View.GONE);
                failLayout.setVisibility(View.VISIBLE);
            }
            // The same button serves both outcomes; onConnectResultClick tests the reply again to
            // choose its action.
            okText.setOnClickListener(this::onConnectResultClick);
            resultLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // If building the result view fails, no result is shown, the spinner is hidden and the
            // list accepts taps again.
            idle = true;
            loadingLayout.setVisibility(View.GONE);
        }
    }

    private void onConnectResultClick(View view) {
        // On success AppExitHelper is created, the activity finished and the process killed. On
        // failure the result panel closes and the list becomes usable again.
        if (AppSettings.serverResponse.contains("OK")) {
            loadingLayout.setVisibility(View.VISIBLE);
            statusText.setText("");
            new AppExitHelper(activity);
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            Process.killProcess(Process.myPid());
        } else {
            resultLayout.setVisibility(View.GONE);
            idle = true;
            loadingLayout.setVisibility(View.GONE);
        }
    }

    private void showWifiList(JSONArray jsonArray) {
        try {
            int len = jsonArray.length();
            ArrayList<HashMap<String, String>> wifi_list = new ArrayList<>();
            // idle is restored only when at least one network was found; an empty list leaves the
            // spinner up and restarts the app.
            if (len > 0) {
                loadingLayout.setVisibility(View.GONE);
                idle = true;
                JSONObject jsonObj;
                String ssid;
                String lock;
                String signal;
                HashMap<String, String> item;
                for (int i = 0; i < len; i++) {
                    jsonObj = jsonArray.getJSONObject(i);
                    // getString throws when a key is missing, for example an entry that had no
                    // encryption tag, and the catch then ends setup.
                    ssid = jsonObj.getString("ssid");
                    lock = jsonObj.getString("lock");
                    signal = jsonObj.getString("signal");

                    item = new HashMap<>();
                    item.put("ssid", ssid);
                    item.put("signal", signal);
                    item.put("lock", lock);

                    wifi_list.add(item);
                }
                // Sorts descending by comparing signal strings, so "3" comes before "1"; if either
                // signal is null both compare as empty and count as equal.
                Collections.sort(wifi_list, (m1, m2) -> {
                    Object s1 = m1.get("signal");
                    Object s2 = m2.get("signal");
                    String v1 = "";
                    String v2 = "";
                    if (s1 != null && s2 != null) {
                        v1 = s1.toString();
                        v2 = s2.toString();
                    }
                    return v2.compareTo(v1);
                });
                wifiList.setAdapter(new WifiListAdapter(activity, wifiList, wifi_list));
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
                exitWifiSetup();
            }
        } catch (Exception e) {
            exitWifiSetup();
        }
    }

    /**
     * 切换密码隐藏和可见
     */
    private static void maskPassword(ImageButton ibInvisible, ImageButton ibVisible, EditText password, View v) {
            // Bound to the ib_visibility button: it hides that button, shows ib_visibility_off and
            // masks the text, while unmaskPassword does the reverse.
            ibInvisible.setVisibility(View.GONE);
            ibVisible.setVisibility(View.VISIBLE);
            password.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    private static void unmaskPassword(ImageButton ibInvisible, ImageButton ibVisible, EditText password, View v) {
            ibInvisible.setVisibility(View.VISIBLE);
            ibVisible.setVisibility(View.GONE);
            password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    }

    private void cancelPasswordDialog(InputMethodManager imm, EditText password, Dialog loginDialog,View v) {
        // Hiding the keyboard is best effort; idle is restored so another network can be tapped.
        if (imm != null) {
            try {
                imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
            } catch (Exception ignore) {
            }
        }
        idle = true;
        loginDialog.dismiss();
    }

    private void submitPassword(EditText password, String msgPW, InputMethodManager imm, Dialog loginDialog, String ssid,View v) {
        try {
            String pw = password.getText().toString().trim();
            // An empty or all-blank entry shows a toast and keeps the dialog open with idle still
            // false.
            if (pw.equals("")) {
                Toast.makeText(getApplicationContext(), msgPW, Toast.LENGTH_SHORT).show();
            } else {
                if (imm != null)
                    imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
                loginDialog.dismiss();
                // The trimmed password is what gets sent, so leading or trailing spaces are
                // dropped.
                connectWifi(ssid, pw);
            }
        } catch (Exception e) {
            // On any failure the dialog closes without a connect attempt.
            loginDialog.dismiss();
        }
    }

    private static void clearPassword(EditText password, View v) {
        password.setText(null);
    }
    /**
     * 显示wifi密码输入框
     */
    private void showPasswordDialog(String ssid) {
        try {
            // 定义对话框的标题
            View dialogView = View.inflate(this, R.layout.password, null);

            TextView tvTitle = dialogView.findViewById(R.id.tv_title);
            tvTitle.setText(ssid);

            ImageView ivClose = dialogView.findViewById(R.id.iv_close);

            TextView tvMsg = dialogView.findViewById(R.id.tv_msg);
            // The prompt is built by putting the password label into the * of the enter-column
            // template.
            String msgPW = getResources().getString(R.string.pls_enter_column).replace("*", getResources().getString(R.string.pw));
            tvMsg.setText(msgPW);

            EditText password = dialogView.findViewById(R.id.edit_pw);

            ImageButton ibInvisible = dialogView.findViewById(R.id.ib_visibility);
            ImageButton ibVisible = dialogView.findViewById(R.id.ib_visibility_off);
            ibInvisible.setOnClickListener(v -> maskPassword(ibInvisible, ibVisible, password,v));
            ibVisible.setOnClickListener(v -> unmaskPassword(ibInvisible, ibVisible, password,v));

            TextView tvReset = dialogView.findViewById(R.id.tv_reset);
            TextView tvOK = dialogView.findViewById(R.id.tv_ok);

            Dialog loginDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            ivClose.setOnClickListener(v -> cancelPasswordDialog(imm, password, loginDialog, v));

            loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loginDialog.setContentView(dialogView);
            tvOK.setOnClickListener(v -> submitPassword(password, msgPW, imm, loginDialog, ssid, v));

            tvReset.setOnClickListener(v -> clearPassword(password,v));
            // 取消点击Dialog外部消失
            loginDialog.setCancelable(false);
            // The close icon and a successful submit are the only paths that dismiss this dialog.
            loginDialog.show();
            password.setSelected(true);
        } catch (Exception ignore) {
            // A failure to build the dialog frees the list for another tap.
            idle = true;
        }
    }
    /**
     * 关闭对话框
     */
    private static void dismissDialog(Dialog dialog,View v) {
        dialog.dismiss();
    }
    /**
     * 关闭对话框并退出APP
     */
    private void quitApp(Dialog dialog,View v) {
        // The dialog is dismissed before the process is killed, and the loading panel is shown
        // with an empty status meanwhile.
        dialog.dismiss();

        loadingLayout.setVisibility(View.VISIBLE);
        statusText.setText("");

        new AppExitHelper(activity);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        Process.killProcess(Process.myPid());
    }

    public void connectWifi(String ssid, String pw) {
        try {
            // URL encode.
            String encodedSSID = URLEncoder.encode(ssid, "UTF-8").replace("+", "%20").replace("%25", "%25%25");
            String encodedPW = URLEncoder.encode(pw, "UTF-8").replace("+", "%20").replace("%25", "%25%25");
            // Allow show loading progress bar.
            loadingLayout.setVisibility(View.VISIBLE);

            statusText.setText(R.string.connecting);
            statusText.setVisibility(View.VISIBLE);
            uiHandler = new Handler();
            // ConnectTask receives both encoded values plus the raw ssid for the result message;
            // uiHandler is replaced first so ConnectTask's re-posts go through this handler.
            uiHandler.postDelayed(new ConnectTask(this, encodedSSID, encodedPW, ssid), 100);
        } catch (Exception e) {
            // On an encoding or UI failure the spinner and status are hidden and the list accepts
            // taps again.
            idle = true;
            loadingLayout.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        }
    }
}
