/*
 * Runs the app's first screen. It checks that the phone has a Wi-Fi address, asks ScanService to
 * look for devices, and polls the shared device list once a second. From there it opens the device
 * screens, a privacy-policy screen or a "not found" panel. A second path sends Wi-Fi credentials
 * to a device: the password dialog feeds an SSID and password to PacketEncoder, and DiscoveryTask
 * broadcasts the encoded values as UDP packet lengths while listening for replies. A one-second
 * timer reads the static broadcastState that the task leaves behind, then retries once or reports
 * failure. A contact form posts diagnostics on a background thread and hands the reply to the main
 * looper.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LaunchActivity extends Activity
{
  private LinearLayout     notFoundLayout = null;
  private LinearLayout     wifiLayout = null;
  private TextView         scanText = null;
  private ProgressBar      progressBar = null;
  private ImageView        airWifiButton = null;
  private Dialog           dialog = null;
  /**
   * Drives the one-second scan polls and the delayed rechecks. Each path that posts a new chain
   * first removes this handler's pending callbacks, so only one chain of ticks runs at a time.
   */
  private Handler          scanHandler = null;
  /**
   * Runs d_Broadcast, the once-a-second check of how a credential send ended.
   */
  private Handler          broadcastHandler = null;
  /**
   * Created for each contact submission on the main looper, so the reply from the background POST
   * is handled on the UI thread.
   */
  private Handler          contactHandler = null;
  private static WifiManager     wifiManager = null;
  private static WifiInfo        wifiInfo = null;
  private static NetworkInfo     wifiNetworkInfo = null;
  /**
   * Tick count of whichever scan timer is running. startScan and stopScanning both reset it to 0,
   * and checkScanResult reads it to choose between rescanning and reporting "None".
   */
  private static int       scanSeconds;
  /**
   * Seconds since the current credential send began, reset by savePassword and by the "resend"
   * retry. 120 is the limit checked by d_Broadcast, checkRetry and handleSendResult.
   */
  private static int       broadcastSeconds;
  /**
   * Time stamp of the last scan start, written into the diagnostics by showResult.
   */
  private static String    scanStartTime = "";
  private static String    toastMessage = "";
  private static String    contactVersion = "";
  private static String    contactUser = "";
  private static String    contactInfo = "";
  private static String    contactEmail = "";
  private static String    currentSsid = "";
  /**
   * Outcome of the credential send. It is empty while none has ended and "retry" during the single
   * resend, then "done", "resend" or "fail" as set by DiscoveryTask.onPostExecute. checkWifiState
   * may also load it from the "stu" intent extra.
   */
  private static String    broadcastState = "";
  /**
   * Saved SSIDs as JSON objects with an "ssid" key, loaded from the "wifi" preferences by
   * showPasswordDialog and extended by savePassword.
   */
  private JSONArray        ssidList = null;
  private Activity         activity = null;
  private DiscoveryTask    discoveryTask = null;
  /**
   * True while the contact dialog is open or sending. While it is set, the not-found timer in
   * stopScanning keeps waiting instead of rescanning.
   */
  private boolean busy = false;
  /**
   * Credentials taken from the password dialog by savePassword and read by startBroadcast for each
   * new DiscoveryTask, the retry included.
   */
  private static String v_str_SSID = "";
  private static String v_str_Password = "";

  /**
   * Posts the contact form as URL-encoded fields in an HTTPS POST, running on the "SendPost"
   * handler thread. Before encoding, it appends the number of found devices and the app version to
   * the description.
   */
  private final Runnable sendContactRunnable = new Runnable()
  {
    public void run()
    {
      Bundle sendData = new Bundle();
      try
      {
        URL contactUrl = new URL("https://www.device-vendor.example/embedded/GetContact_Android.php");

        HttpURLConnection conn = (HttpURLConnection) contactUrl.openConnection();
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setUseCaches(false);
        conn.connect();

        DataOutputStream dstream = new DataOutputStream(conn.getOutputStream());
        contactInfo += "\n\n<b>Check device again : "+app2.AppSettings.foundDevices.length()+"</b\n";
        contactInfo += "\n<b>App Version : "+app2.AppSettings.versionName+"</b>";
        String content = URLEncoder.encode("lan", "UTF-8") + "=" + URLEncoder.encode(app2.AppSettings.langCode, "UTF-8");
        content += "&" + URLEncoder.encode("user", "UTF-8") + "=" + URLEncoder.encode(contactUser, "UTF-8");
        content += "&" + URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(contactEmail, "UTF-8");
        content += "&" + URLEncoder.encode("version", "UTF-8") + "=" + URLEncoder.encode(contactVersion, "UTF-8");
        content += "&" + URLEncoder.encode("cont_info", "UTF-8") + "=" + URLEncoder.encode(contactInfo, "UTF-8");
        content += "&" + URLEncoder.encode("cont_type", "UTF-8") + "=" + URLEncoder.encode("AA", "UTF-8");
        dstream.write(content.getBytes());
        dstream.flush();
        dstream.close();
        // getResponseMessage returns the reason phrase of the status line, such as "OK" for a 200
        // reply. That phrase is the only text the handler counts as success.
        String str = conn.getResponseMessage();
        sendData.putString("result", str);
      }
      catch (Exception e)
      {
      }
      finally
      {
        // The result is always reported, an empty bundle on failure
        Message msg = new Message();
        msg.setData(sendData);
        contactHandler.sendMessage(msg);
      }
    }
  };

  /**
   * Called by d_Broadcast when it stops polling. A restart needs an empty state within 120
   * seconds. Every other case, including a state still empty after 120 seconds, goes to
   * handleSendResult, whose switch sends an empty state to its failure branch.
   */
  private void checkRetry()
  {
    if (broadcastState.equals("") && (broadcastSeconds <= 120)) {
      startBroadcast();
    } else {
      handleSendResult();
    }
  }

  /**
   * Close button of the password dialog. It hides the keyboard, stops any credential send and its
   * timer, then restarts scanning; the dialog is dismissed in finally so it closes even if one of
   * those steps throws.
   */
  private void cancelPasswordDialog(InputMethodManager imm, EditText edit_pw, View v)
  {
    try
    {
      if (imm != null) {
        imm.hideSoftInputFromWindow(edit_pw.getWindowToken(), 0);
      }
      // closed while sending: the sending and its check end here, as in handleSendResult
      if (broadcastHandler != null) {
        broadcastHandler.removeCallbacksAndMessages(null);
      }
      if (discoveryTask != null) {
        discoveryTask.cancel(true);
        discoveryTask = null;
      }
      startScan();
    }
    catch (Exception localException) {
    }
    finally
    {
      dialog.dismiss();
    }
  }

  /**
   * Reset button: empties both the SSID and the password field.
   */
  private static void clearPasswordFields(AutoCompleteTextView act_SSID, EditText edit_pw, View v)
  {
    act_SSID.setText(null);
    edit_pw.setText(null);
  }

  private static void clearSsid(AutoCompleteTextView act_SSID, View v)
  {
    act_SSID.setText("");
  }

  /**
   * Close button of the contact form. busy is cleared in finally, so the not-found countdown in
   * stopScanning resumes even if dismissing throws.
   */
  private void closeContactDialog(InputMethodManager imm, EditText edit_user, View v)
  {
    try
    {
      if (imm != null) {
        imm.hideSoftInputFromWindow(edit_user.getWindowToken(), 0);
      }
      dialog.dismiss();
    }
    catch (Exception localException) {
    }
    finally
    {
      busy = false;
    }
  }

  /**
   * Makes the password readable and swaps the two eye buttons, so ib_vis becomes the one that
   * masks it again. HideReturnsTransformationMethod only hides line breaks; visibility 0 is
   * VISIBLE and 8 is GONE.
   */
  private static void hidePassword(ImageButton ib_vis, ImageButton ib_vis_off, EditText edit_pw, View v)
  {
    ib_vis.setVisibility(0);
    ib_vis_off.setVisibility(8);
    edit_pw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
  }

  /**
   * Opens the instructions page in a browser. A toast shows the error string when starting the
   * browser throws, for example when no app handles the link.
   */
  private void openHelpPage(View v)
  {
    try
    {
      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.device-vendor.example/airlink.php"));
      startActivity(browserIntent);
    }
    catch (Exception localException)
    {
      Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
    }
  }

  private void onAirWifiClicked(View v)
  {
    showPasswordDialog();
  }

  /**
   * Validates the contact form in a fixed order and stops at the first problem with a toast: user,
   * email presence, email format, version presence, version format, description. On success it
   * disables every control so the form cannot be sent twice. It then starts a "SendPost"
   * HandlerThread for sendContactRunnable and installs contactHandler on the main looper to report
   * the outcome. The keyboard is hidden in finally whatever happened.
   */
  private void submitContact(EditText edit_user, EditText edit_email, EditText edit_version, EditText edit_desc, ImageView iv_close, TextView tv_submit, InputMethodManager imm, View v)
  {
    try
    {
      contactUser = edit_user.getText().toString().trim();
      contactEmail = edit_email.getText().toString().trim();
      contactVersion = edit_version.getText().toString().trim();
      contactInfo = edit_desc.getText().toString().trim();
      String str = getResources().getString(R.string.pls_enter_column);

      boolean blnEmailFormat = Patterns.EMAIL_ADDRESS.matcher(contactEmail).matches();
      if (contactUser.length() == 0)
      {
        edit_user.requestFocus();
        toastMessage = str.replace("*", getResources().getString(R.string.user));
        Toast.makeText(getApplicationContext(), toastMessage, 0).show();
      }
      else if (contactEmail.length() == 0)
      {
        edit_email.requestFocus();
        toastMessage = str.replace("*", getResources().getString(R.string.email));
        Toast.makeText(getApplicationContext(), toastMessage, 0).show();
      }
      else if (!blnEmailFormat)
      {
        edit_email.requestFocus();
        Toast.makeText(getApplicationContext(), R.string.email_error, 0).show();
      }
      else if (contactVersion.length() == 0)
      {
        toastMessage = str.replace("*", getResources().getString(R.string.version));
        Toast.makeText(getApplicationContext(), toastMessage, 0).show();
      }
      else if ((contactVersion.length() < 9) || (!contactVersion.contains("-")))
      {
        toastMessage = getResources().getString(R.string.wrong_x).replace("*", getResources().getString(R.string.version));
        toastMessage = toastMessage + "\n\n" + getResources().getString(R.string.hint_version);
        Toast.makeText(getApplicationContext(), toastMessage, 1).show();
      }
      else if (contactInfo.length() == 0)
      {
        edit_desc.requestFocus();
        toastMessage = str.replace("*", getResources().getString(R.string.desc));
        Toast.makeText(getApplicationContext(), toastMessage, 0).show();
      }
      else
      {
        // Shows the pls_wait string, which onCreate stored in sessionToken, while the request
        // runs.
        Toast.makeText(getApplicationContext(), app2.AppSettings.sessionToken, 1).show();
        iv_close.setEnabled(false);
        edit_user.setEnabled(false);
        edit_email.setEnabled(false);
        edit_version.setEnabled(false);
        edit_desc.setEnabled(false);
        tv_submit.setEnabled(false);

        final HandlerThread mHandlerThread = new HandlerThread("SendPost");
        mHandlerThread.start();

        this.contactHandler = new Handler(android.os.Looper.getMainLooper(), new Handler.Callback()
        {
          // Runs on the main thread. An empty bundle from a failed request reads as "" and gets
          // the error toast. It then routes by found-device count: devices plus a pin state other
          // than "E" open the next screen, anything else shows the not-found panel. Finally it
          // clears busy, closes the form and quits the handler thread, whose only job was this one
          // post.
          public boolean handleMessage(Message msg)
          {
            String strResult = msg.getData().getString("result", "");
            Resources localResources;
            int resId;
            if (!strResult.equals("OK"))
            {
              localResources = getResources();
              resId = R.string.error_submit;
            }
            else
            {
              localResources = getResources();
              resId = R.string.received_msg;
            }
            toastMessage = localResources.getString(resId);
            Toast.makeText(activity, toastMessage, 1).show();
            if (app2.AppSettings.foundDevices.length() > 0) {
              if (!app2.AppSettings.pinState.equals("E")) {
                openNextScreen();
              } else {
                stopScanning(true);
              }
            } else {
              stopScanning(true);
            }

            busy = false;
            dialog.dismiss();
            mHandlerThread.quit();
            return true;
          }
        });

        // Posting to the handler thread's looper keeps the network call off the UI thread.
        new Handler(mHandlerThread.getLooper()).post(this.sendContactRunnable);
      }
    }
    catch (Exception localException)
    {
      busy = false;
      dialog.dismiss();
    }
    finally
    {
      if (imm != null) {
        imm.hideSoftInputFromWindow(edit_user.getWindowToken(), 0);
      }
    }
  }

  /**
   * Builds the contact form. busy is set before anything else so the not-found countdown pauses.
   * The dialog gets a label telling the user where to find the version, and it is non-cancelable,
   * so only its close and submit buttons end it. If building fails, busy is cleared.
   */
  private void showContactDialog(View v)
  {
    try
    {
      busy = true;
      View contact_view = View.inflate(activity, R.layout.contact, null);
      EditText edit_user = (EditText)contact_view.findViewById(R.id.edit_user);
      EditText edit_email = (EditText)contact_view.findViewById(R.id.edit_email);
      EditText edit_desc = (EditText)contact_view.findViewById(R.id.edit_desc);
      EditText edit_version = (EditText)contact_view.findViewById(R.id.edit_version);
      LinearLayout ll_version = (LinearLayout)contact_view.findViewById(R.id.ll_version);
      TextView tv_version_path = (TextView)contact_view.findViewById(R.id.tv_version_path);
      TextView tv_submit = (TextView)contact_view.findViewById(R.id.tv_submit);
      ImageView iv_close = (ImageView)contact_view.findViewById(R.id.iv_close);
      ll_version.setVisibility(0);
      tv_version_path.setText(getResources().getString(R.string.information)
          + "/" + getResources().getString(R.string.config) + " " + "→"
          + " " + getResources().getString(R.string.system) + " " + "→"
          + " " + getResources().getString(R.string.version));

      dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
      InputMethodManager imm = (InputMethodManager)getSystemService("input_method");
      iv_close.setOnClickListener(v1 -> closeContactDialog(imm, edit_user, v1));
      // Feature 1 is FEATURE_NO_TITLE; it must be requested before setContentView.
      dialog.requestWindowFeature(1);
      dialog.setContentView(contact_view);

      tv_submit.setOnClickListener(v1 -> submitContact(edit_user,
          edit_email, edit_version, edit_desc, iv_close, tv_submit,
          imm, v1));

      dialog.setCancelable(false);
      dialog.show();
    }
    catch (Exception localException)
    {
      busy = false;
    }
  }

  /**
   * Opens the saved-SSID list as soon as the field gains focus, without waiting for typed text.
   */
  private static void showDropDownOnFocus(AutoCompleteTextView act_SSID, View v, boolean hasFocus)
  {
    if (hasFocus) {
      act_SSID.showDropDown();
    }
  }

  /**
   * Masks the password with PasswordTransformationMethod and swaps the eye buttons, so ib_vis_off
   * becomes the one that reveals it again.
   */
  private static void showPassword(ImageButton ib_vis, ImageButton ib_vis_off, EditText edit_pw, View v)
  {
    ib_vis.setVisibility(8);
    ib_vis_off.setVisibility(0);
    edit_pw.setTransformationMethod(PasswordTransformationMethod.getInstance());
  }

  /**
   * Reached 20 seconds after a confirmed send; scanning restarts to look for devices again.
   */
  private void onWifiWaitTimeout()
  {
    startScan();
  }

  private void openWifiSettings(View v)
  {
    startActivity(new Intent("android.settings.WIFI_SETTINGS"));
  }

  /**
   * Hides the not-found panel and scans again.
   */
  private void onRefreshClicked(View v)
  {
    notFoundLayout.setVisibility(View.GONE);
    startScan();
  }

  /**
   * Leaves the app outright: pending scan ticks are dropped, the activity finishes and the process
   * is killed, so no other activity of the app survives.
   */
  private void quitApp(View v)
  {
    if (scanHandler != null) {
      scanHandler.removeCallbacksAndMessages(null);
    }
    finish();
    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  /**
   * Cancel text shown while a send is in progress. Because broadcastState is cleared first,
   * handleSendResult stops the service, timer and task and then takes its failure branch, which
   * toasts the failure and opens a fresh password dialog.
   */
  private void onBackToList(ScrollView sv, LinearLayout ll_option, LinearLayout ll_load, View v)
  {
    broadcastState = "";
    handleSendResult();
    sv.setVisibility(View.VISIBLE);
    ll_option.setVisibility(View.VISIBLE);
    ll_load.setVisibility(View.GONE);
  }

  /**
   * Finishes at once when the launcher brings an existing task forward, or when another activity
   * is open and a device address is already set. Otherwise it resets the session fields in
   * AppSettings, records the version name and wires the buttons. It then reads the current Wi-Fi
   * name and calls checkWifiState, which starts either the scan or the Wi-Fi prompt.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.launch);
    if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
      finish();
      return;
    }

    if ((AllApplication.getInstance().getActivityCount() > 1) && (app2.AppSettings.serverAddress != null))
    {
      finish();
      return;
    }
    AllApplication.getInstance().addActivity(this);
    app2.AppSettings.pinState = "N";
    app2.AppSettings.foundDevices = new JSONArray();
    app2.AppSettings.multiRoomIps = new ArrayList<>();
    app2.AppSettings.errorMessage = null;
    app2.AppSettings.streamUrl = null;
    app2.AppSettings.serverAddress = null;
    // Base64 flag 2 is NO_WRAP, which keeps the Basic credential on one line as an HTTP header
    // needs.
    app2.AppSettings.authorizationHeader = ("Basic " + Base64.encodeToString("API_USER:API_PASSWORD".getBytes(), 2));
    busy = false;
    activity = this;
    app2.AppSettings.sessionToken = getResources().getString(R.string.pls_wait);
    broadcastState = "";
    PackageManager packageManager = this.getPackageManager();
    try
    {
      PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
      app2.AppSettings.versionName = packageInfo.versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
    }
    ImageView iv_quit = (ImageView)this.findViewById(R.id.iv_quit);
    iv_quit.setOnClickListener(v -> quitApp(v));

    ((TextView)findViewById(R.id.tv_version)).setText(getResources().getString(R.string.version) + " " + app2.AppSettings.versionName);
    scanText = ((TextView)findViewById(R.id.tv_scan));
    notFoundLayout = ((LinearLayout)findViewById(R.id.ll_not_find));

    ViewFlipper vf = (ViewFlipper)findViewById(R.id.vf);
    vf.setInAnimation(this, android.R.anim.slide_in_left);
    vf.setOutAnimation(this, android.R.anim.slide_out_right);
    vf.startFlipping();

    TextView tv_refresh = (TextView)findViewById(R.id.tv_refresh);
    TextView tv_contact = (TextView)findViewById(R.id.tv_contact);
    progressBar = ((ProgressBar)findViewById(R.id.pb));
    wifiLayout = ((LinearLayout)findViewById(R.id.ll_wifi));
    TextView tv_set_wifi = (TextView)findViewById(R.id.tv_set_wifi);
    tv_refresh.setOnClickListener(v -> onRefreshClicked(v));
    tv_contact.setOnClickListener(v -> showContactDialog(v));

    ConnectivityManager connManager = (ConnectivityManager)getSystemService("connectivity");
    if (connManager != null) {
      // Type 1 is ConnectivityManager.TYPE_WIFI; showResult later checks whether this network is
      // connected or connecting.
      wifiNetworkInfo = connManager.getNetworkInfo(1);
    }
    this.airWifiButton = ((ImageView)findViewById(R.id.iv_AirWifi));
    this.airWifiButton.setOnClickListener(v -> onAirWifiClicked(v));

    currentSsid = "";
    wifiManager = ((WifiManager)getApplicationContext().getSystemService("wifi"));
    if (wifiManager != null)
    {
      wifiInfo = wifiManager.getConnectionInfo();
      if (wifiInfo != null)
      {
        currentSsid = wifiInfo.getSSID();
        // getSSID wraps a name that decodes as UTF-8 in double quotes, so "\"Home\"" becomes
        // "Home".
        if ((currentSsid.startsWith("\"")) && (currentSsid.endsWith("\""))) {
          currentSsid = currentSsid.replaceAll("^\"|\"$", "");
        }
        // Android withholds the name from an app without location access: the user types it
        if (currentSsid.equals("<unknown ssid>")) {
          currentSsid = "";
        }
      }
      // Flag 128 is FLAG_KEEP_SCREEN_ON, which keeps the display on while this screen waits.
      getWindow().addFlags(128);
    }

    // 802.11 limits a network name to 32 bytes; a longer current name hides the button that opens
    // the credential dialog.
    if (currentSsid.getBytes().length > 32) {
      this.airWifiButton.setVisibility(View.GONE);
    }

    tv_set_wifi.setOnClickListener(v -> openWifiSettings(v));
    checkWifiState();
  }

  /**
   * Drops pending scan ticks. The scan service is stopped only when no device was found; if one
   * was found, the service keeps running.
   */
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    try
    {
      if (scanHandler != null) {
        scanHandler.removeCallbacksAndMessages(null);
      }
      if (app2.AppSettings.foundDevices.length() == 0) {
        stopScanService();
      }
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Back quits like the quit button: the process is killed instead of returning to an earlier
   * activity.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      if (scanHandler != null) {
        scanHandler.removeCallbacksAndMessages(null);
      }
      finish();
      overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
      android.os.Process.killProcess(android.os.Process.myPid());
      return true;
    }
    return false;
  }

  /**
   * A new intent may carry a "stu" send result, so the state check runs again with it.
   */
  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    setIntent(intent);
    checkWifiState();
  }

  /**
   * Routes by the number of found devices. For one device, its "ip" and "name" are copied into
   * serverAddress and streamUrl, and WifiActivity opens when logged in, MainActivity otherwise.
   * None shows the not-found panel, and two or more open DeviceActivity. A JSON or start error
   * also falls back to the not-found panel.
   */
  private void openNextScreen()
  {
    try
    {
      Intent intent = new Intent();
      JSONObject locJSONObject;
      switch (app2.AppSettings.foundDevices.length())
      {
        case 1:
          locJSONObject = app2.AppSettings.foundDevices.getJSONObject(0);
          app2.AppSettings.serverAddress  = locJSONObject.optString("ip");
          app2.AppSettings.streamUrl  = locJSONObject.optString("name");
          if (app2.AppSettings.isLoggedIn) {
            intent.setClass(activity, WifiActivity.class);
          } else {
            intent.setClass(activity, MainActivity.class);
          }
          startActivity(intent);
          finish();
          break;
        case 0:
          stopScanning(true);
          break;
        default:
          intent.setClass(activity, DeviceActivity.class);
          startActivity(intent);
          finish();
      }
    }
    catch (Exception e)
    {
      stopScanning(true);
    }
  }

  /**
   * Sends one credential set. onPreExecute starts a listener thread on UDP port 10000,
   * doInBackground broadcasts one packet per encoded value, and onPostExecute turns the outcome
   * into broadcastState.
   */
  private static class DiscoveryTask extends AsyncTask<Void, Void, Void> implements DialogInterface.OnDismissListener
  {
    private DatagramSocket rawSocket;
    private DatagramSocket udpListener;
    private final byte[] packetBuffer = new byte[1500];
    /**
     * Set by the listener thread once enough reply bytes arrive. It is volatile so the sending
     * thread sees the change.
     */
    private volatile boolean allowBroadcast = false;
    private PacketEncoder appState;
    /**
     * Salt from PacketEncoder that reply bytes are compared against.
     */
    private char packetXOR;

    public DiscoveryTask(PacketEncoder appState)
    {
      this.packetXOR = appState.getSalt();
      this.appState = appState;
    }

    /**
     * Runs on the UI thread before doInBackground, so the listener thread is started before any
     * packet is sent.
     */
    protected void onPreExecute()
    {
      (new Thread(() -> {
        LaunchActivity.DiscoveryTask dt = LaunchActivity.DiscoveryTask.this;
        dt.listenForReplies();
      })).start();
    }

    // Counts salt bytes in received replies until the device has answered or the task is finished
    private void listenForReplies()
    {
      byte[] buff = new byte[15000];

      try
      {
        if (udpListener != null) {
          udpListener.close();
        }

        // Created unbound so that SO_REUSEADDR can be set before binding port 10000, the same port
        // the packets go to.
        udpListener = new DatagramSocket(null);
        udpListener.setReuseAddress(true);
        udpListener.bind(new java.net.InetSocketAddress(10000));
        DatagramPacket datagramPacket = new DatagramPacket(buff, 15000);
        // With a one-second receive timeout, the loop wakes at least once a second to check
        // whether the task has finished. The timeout exception is swallowed by the inner catch.
        udpListener.setSoTimeout(1000);

        int matches = 0;
        for (;;)
        {
          if (AsyncTask.Status.FINISHED == getStatus())
          {
            udpListener.close();
            return;
          }
          try
          {
            udpListener.receive(datagramPacket);
            // Every byte of the receive buffer is compared, and matches add up across packets. Six
            // matching bytes in total, from one reply or from several, end the listening.
            for (byte mi : datagramPacket.getData())
            {
              if (mi == packetXOR) {
                matches++;
              }
            }

            if (matches > 5) {
              allowBroadcast = true;
              udpListener.close();
              return;
            }
          }
          catch (Exception e) {
          }
        }
      }
      catch (SocketException error)
      {
        if (udpListener != null) {
          udpListener.close();
        }
      }
    }

    /**
     * Sends the values from PacketEncoder.getOutput in order. The stop check runs only at every
     * 200th index, starting with index 0; with a 4 ms pause per packet, that is at least 0.8
     * seconds of sending between checks. A socket error ends the loop, and the task then completes
     * without being cancelled.
     */
    protected Void doInBackground(Void... params)
    {
      try
      {
        rawSocket = new DatagramSocket();
        rawSocket.setBroadcast(true);
        int[] arrayOfInt = appState.getOutput();
        int i = 0;
        while (i < arrayOfInt.length)
        {
          sendPacket(arrayOfInt[i]);
          if ((0 == i % 200) && (isCancelled() || allowBroadcast)) {
            break;
          }
          i++;
        }
      }
      catch (Exception error) {
      }
      return null;
    }

    protected void onCancelled(Void result) {
    }

    /**
     * Runs only when the task was not cancelled. A confirmed reply gives "done". Otherwise a
     * failed first attempt gives "resend" and a failed retry (state "retry") gives "fail".
     * d_Broadcast picks the value up on its next tick.
     */
    protected void onPostExecute(Void result)
    {
      if (rawSocket != null)
      {
        rawSocket.close();
      }
      broadcastState = (allowBroadcast ? "done" : broadcastState.equals("retry") ? "fail" : "resend");
    }

    // The payload is carried by the packet length
    private void sendPacket(int size)
    {
      try
      {
        InetAddress targetAddress = InetAddress.getByName(app2.AppSettings.broadcastAddress);
        // A size above 1500 makes the DatagramPacket constructor throw; the catch then skips that
        // value.
        DatagramPacket packet = new DatagramPacket(this.packetBuffer, size, targetAddress, 10000);
        rawSocket.send(packet);
        // The 4 ms pause limits sending to about 250 packets a second at most.
        Thread.sleep(4);
      }
      catch (Exception error) {
      }
    }

    /**
     * Cancels the send when a dialog it listens to is dismissed, unless a reply has already
     * confirmed the send.
     */
    public void onDismiss(DialogInterface dialog)
    {
      if (allowBroadcast) {
        return;
      }
      DiscoveryTask.this.cancel(true);
    }
  }

  /**
   * Shows the scanning state and asks ScanService to scan, using a foreground-service start from
   * API 26, where plain background starts are restricted. It then ticks once a second while the
   * phone has a local address, no device is listed and at most 10 ticks have passed; otherwise
   * checkScanResult decides. For example, with no device, tick 11 passes the limit and
   * checkScanResult reports "None".
   */
  private void startScan()
  {
    try
    {
      if (dialog != null) {
        dialog.dismiss();
      }
      wifiLayout.setVisibility(View.GONE);
      notFoundLayout.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);
      scanText.setText(R.string.scan);
      airWifiButton.setEnabled(true);

      Intent svc = new Intent();
      svc.setClass(this, ScanService.class);
      svc.putExtra("option", "scan");
      if (Build.VERSION.SDK_INT >= 26) {
        startForegroundService(svc);
      } else {
        startService(svc);
      }

      if (scanHandler != null) {
        scanHandler.removeCallbacksAndMessages(null);
      }
      scanStartTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(new Date());
      scanSeconds = 0;
      scanHandler = new Handler();
      scanHandler.postDelayed(new Runnable()
      {
        public void run()
        {
          try
          {
            scanSeconds += 1;
            if (new NetworkAddressResolver().resolveLocalAddress(activity) && (app2.AppSettings.foundDevices.length() <= 0) && (scanSeconds <= 10)) {
              scanHandler.postDelayed(this, 1000L);
            } else {
              checkScanResult();
            }
          }
          catch (Exception e) {
            checkScanResult();
          }
        }
      }, 1000L);
    }
    catch (Exception localException) {
    }
  }

  /**
   * Stops ScanService and, when asked, shows the not-found panel. It then counts at least six
   * one-second ticks, more while busy, before calling checkScanResult. At scanSeconds 6 with no
   * device, checkScanResult starts a new scan, so the not-found panel brings a new scan about
   * every six seconds.
   */
  private void stopScanning(boolean showNoDevice)
  {
    try
    {
      Intent svc = new Intent();
      svc.setClass(this, ScanService.class);
      svc.putExtra("option", "stop");
      if (Build.VERSION.SDK_INT >= 26) {
        startForegroundService(svc);
      } else {
        startService(svc);
      }

      if (showNoDevice)
      {
        progressBar.setVisibility(View.GONE);
        scanText.setText(R.string.notice_device);
        notFoundLayout.setVisibility(View.VISIBLE);
        airWifiButton.setEnabled(true);
      }
      scanSeconds = 0;

      if (scanHandler != null) {
        scanHandler.removeCallbacksAndMessages(null);
      }
      scanHandler = new Handler();
      scanHandler.postDelayed(new Runnable()
      {
        public void run()
        {
          try
          {
            scanSeconds += 1;
            if ((scanSeconds <= 5) || (busy)) {
              scanHandler.postDelayed(this, 1000L);
            } else {
              checkScanResult();
            }
          }
          catch (Exception localException) {
          }
        }
      }, 1000L);
    }
    catch (Exception localException) {
      startScan();
    }
  }

  /**
   * Shows the not-found panel and sends the "stop" option to ScanService, leaving all timers as
   * they are.
   */
  public void stopScanService()
  {
    try
    {
      progressBar.setVisibility(View.GONE);
      scanText.setText(R.string.notice_device);
      notFoundLayout.setVisibility(View.VISIBLE);
      airWifiButton.setEnabled(true);
      Intent intent = new Intent();
      intent.setClass(this, ScanService.class);
      intent.putExtra("option", "stop");
      if (Build.VERSION.SDK_INT >= 26) {
        startForegroundService(intent);
      } else {
        startService(intent);
      }
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Without a local address it returns to checkWifiState. With devices listed the result is
   * "List". With none, 10 ticks or fewer mean a fresh scan and more mean "None"; both results go
   * through showResult.
   */
  private void checkScanResult()
  {
    if (!new NetworkAddressResolver().resolveLocalAddress(activity))
    {
      checkWifiState();
    }
    else
    {
      String r;
      if (app2.AppSettings.foundDevices.length() > 0)
      {
        r = "List";
      }
      else if (scanSeconds <= 10)
      {
        startScan();
        return;
      }
      else
      {
        r = "None";
      }
      showResult(r);
    }
  }

  /**
   * Static entry used by the OK button's listener; it only forwards to savePassword on the given
   * activity.
   */
  public static void forwardSavePassword(LaunchActivity activity, AutoCompleteTextView actSsid, EditText editPw,
                                         String pwdHint, InputMethodManager imm, ScrollView sv,
                                         TextView textWifi, LinearLayout llLoad, LinearLayout llOption,
                                         SharedPreferences wifiPreferences, View ignoredView) {
    activity.savePassword(actSsid, editPw, pwdHint, imm, sv, textWifi, llLoad, llOption, wifiPreferences, ignoredView);
  }

  /**
   * Requires an SSID; the password may be empty. It switches the dialog to its progress view,
   * resets broadcastSeconds and starts the send, and only then saves the SSID. A name is appended
   * to the "list" preference unless the serialized list already contains its text.
   */
  private void savePassword(AutoCompleteTextView actSsid, EditText editPw, String pwdHint, InputMethodManager imm,
                            ScrollView sv, TextView textWifi, LinearLayout llLoad, LinearLayout llOption,
                            SharedPreferences wifiPreferences, View ignoredView) {
    try {
      v_str_SSID = actSsid.getText().toString().trim();
      v_str_Password = editPw.getText().toString().trim();

      if (v_str_SSID.equals("")) {
        // pwdHint is the dialog's full instruction message, shown again as the toast.
        Toast.makeText(getApplicationContext(), pwdHint, Toast.LENGTH_SHORT).show();
      } else {
        if (imm != null) {
          imm.hideSoftInputFromWindow(editPw.getWindowToken(), 0);
        }
        sv.setVisibility(View.GONE);
        textWifi.setText(v_str_SSID);
        llLoad.setVisibility(View.VISIBLE);
        llOption.setVisibility(View.GONE);
        broadcastSeconds = 0;
        startBroadcast();
        SharedPreferences.Editor editor = wifiPreferences.edit();
        if (!ssidList.toString().contains(v_str_SSID)) {
          JSONObject json = new JSONObject();
          json.put("ssid", v_str_SSID);
          ssidList.put(json);
          editor.putString("list", ssidList.toString());
          editor.apply();
        }
      }
    }
    catch (Exception e) {
      dialog.dismiss();
    }
  }

  /**
   * Stops scanning, loads the saved SSIDs and builds the credential dialog. When the current
   * network's name is known and not hidden, it appears as a fixed label and is placed in the
   * hidden SSID field, so only the password is asked. Otherwise the user types the name, with
   * saved names offered. OK starts the send, the cancel text ends it and reopens the dialog, and
   * the close button returns to scanning.
   */
  private void showPasswordDialog() {
    try
    {
      stopScanService();

      if (scanHandler != null) {
        scanHandler.removeCallbacksAndMessages(null);
      }
      // With the state empty, a first attempt that gets no confirmed reply becomes "resend" rather
      // than "fail".
      broadcastState = "";
      SharedPreferences wifiPreferences = getSharedPreferences("wifi", 0);
      ssidList = new JSONArray(wifiPreferences.getString("list", "[]"));
      View password_view = View.inflate(this, R.layout.password, null);
      TextView tv_title = (TextView)password_view.findViewById(R.id.tv_title);
      TextView tv_ssid = (TextView)password_view.findViewById(R.id.tv_ssid);
      ImageView ib_cancel = (ImageView)password_view.findViewById(R.id.iv_close);
      LinearLayout ll_instr = (LinearLayout)password_view.findViewById(R.id.ll_instr);
      TextView tv_instr = (TextView)password_view.findViewById(R.id.tv_instr);
      TextView tv_notify = (TextView)password_view.findViewById(R.id.tv_notify);
      tv_title.setText(R.string.wifi_by_app);
      SpannableString sp = new SpannableString(getString(R.string.instruction));

      sp.setSpan(new UnderlineSpan(), 0, sp.length(), 0);
      tv_instr.setText(sp);
      tv_instr.setOnClickListener(v1 -> openHelpPage(v1));

      tv_notify.setText(getResources().getString(R.string.msg_supported).replace("*", getString(R.string.wifi_by_app)));
      ll_instr.setVisibility(View.VISIBLE);

      TextView tv_MSG = (TextView)password_view.findViewById(R.id.tv_msg);
      String pwdHint = getResources().getString(R.string.pls_enter_column);

      RelativeLayout rl_SSID = (RelativeLayout)password_view.findViewById(R.id.rl_ssid);
      AutoCompleteTextView actSsid = (AutoCompleteTextView)password_view.findViewById(R.id.act_ssid);
      ImageView ibReset = (ImageView)password_view.findViewById(R.id.iv_reset);
      ibReset.setOnClickListener(v1 -> clearSsid(actSsid, v1));

      EditText editPw = (EditText)password_view.findViewById(R.id.edit_pw);

      ImageButton ib_vis = (ImageButton)password_view.findViewById(R.id.ib_visibility);
      ImageButton ib_vis_off = (ImageButton)password_view.findViewById(R.id.ib_visibility_off);
      String hintVer = getString(R.string.pw) + " (" + getString(R.string.optional) + ")";
      editPw.setHint(hintVer);

      String name;
      if ((!wifiInfo.getHiddenSSID()) && (!currentSsid.equals("")))
      {
        tv_ssid.setText(currentSsid);
        tv_ssid.setVisibility(View.VISIBLE);
        rl_SSID.setVisibility(View.GONE);
        actSsid.setText(currentSsid);
        name = getResources().getString(R.string.pw);
      }
      else
      {
        tv_ssid.setVisibility(View.GONE);
        String jsonStr = wifiPreferences.getString("list", "");
        if (jsonStr == null) {
          jsonStr = "";
        }
        if (!jsonStr.equals(""))
        {
          ssidList = new JSONArray(jsonStr);
          String[] w = new String[ssidList.length()];
          for (int n = 0; n < ssidList.length(); n++)
          {
            JSONObject json = ssidList.getJSONObject(n);
            w[n] = json.getString("ssid");
          }

          ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, w);
          adapter.notifyDataSetChanged();

          actSsid.setAdapter(adapter);
          actSsid.setOnFocusChangeListener((v1, hasFocus) -> showDropDownOnFocus(actSsid, v1, hasFocus));
        }

        rl_SSID.setVisibility(View.VISIBLE);
        name = getResources().getString(R.string.wifi_name);
        name += "\" & \"";
        name += hintVer;
      }

      // The '*' in pls_enter_column is replaced by the field names, and the case-sensitivity note
      // is appended.
      String message = pwdHint.replace("*", name) + "\n * " + getResources().getString(R.string.case_sensitive);
      tv_MSG.setText(message);
      ib_vis.setOnClickListener(v1 -> showPassword(ib_vis, ib_vis_off, editPw, v1));
      ib_vis_off.setOnClickListener(v1 -> hidePassword(ib_vis, ib_vis_off, editPw, v1));

      TextView tv_reset = (TextView)password_view.findViewById(R.id.tv_reset);
      TextView tv_ok = (TextView)password_view.findViewById(R.id.tv_ok);
      TextView tv_cancel = (TextView)password_view.findViewById(R.id.tv_cancel);
      ScrollView sv = (ScrollView)password_view.findViewById(R.id.sv);
      sv.setVisibility(View.VISIBLE);
      LinearLayout llOption = (LinearLayout)password_view.findViewById(R.id.ll_option);
      llOption.setVisibility(View.VISIBLE);
      LinearLayout llLoad = (LinearLayout)password_view.findViewById(R.id.ll_load);
      llLoad.setVisibility(View.GONE);
      TextView textWifi = (TextView)password_view.findViewById(R.id.tv_wifi);
      // Any earlier dialog is closed before the field is replaced, so none stays on screen without
      // a reference.
      if (dialog != null) {
        dialog.dismiss();
      }
      dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
      InputMethodManager imm = (InputMethodManager)getSystemService("input_method");
      ib_cancel.setOnClickListener(v1 -> cancelPasswordDialog(imm, editPw, v1));

      dialog.requestWindowFeature(1);
      dialog.setContentView(password_view);

      tv_ok.setOnClickListener(
              v1 -> LaunchActivity.forwardSavePassword(
                      LaunchActivity.this,
                      actSsid,
                      editPw,
                      message,
                      imm,
                      sv,
                      textWifi,
                      llLoad,
                      llOption,
                      wifiPreferences,
                      v1
              )
      );

      tv_reset.setOnClickListener(v1 -> clearPasswordFields(actSsid, editPw, v1));
      tv_cancel.setOnClickListener(v1 -> onBackToList(sv, llOption, llLoad, v1));

      dialog.setCancelable(false);
      dialog.show();

      editPw.setSelected(true);
    }
    catch (Exception localException) {
    }
  }

  /**
   * Reads an optional "stu" extra into broadcastState. Without a local address it shows the Wi-Fi
   * prompt and checks again after 5 seconds through checkScanResult, which comes back here while
   * the address is still missing, so the check repeats every 5 seconds. With an address, a pending
   * send result is handled first; otherwise scanning starts.
   */
  private void checkWifiState() {
    try {
      Bundle b = getIntent().getExtras();
      if (b != null) {
        broadcastState = b.getString("stu", "");
      }

      if (!new NetworkAddressResolver().resolveLocalAddress(activity)) {
        progressBar.setVisibility(View.GONE);
        airWifiButton.setVisibility(View.GONE);
        scanText.setText(R.string.notice_wifi);

        wifiLayout.setVisibility(View.VISIBLE);
        notFoundLayout.setVisibility(View.GONE);

        if (scanHandler != null) {
          scanHandler.removeCallbacksAndMessages(null);
        }
        scanHandler = new Handler();
        scanHandler.postDelayed(this::checkScanResult, 5000);
      } else {
        airWifiButton.setVisibility(View.VISIBLE);
        if (!broadcastState.equals("")) {
          handleSendResult();
        } else {
          startScan();
        }
      }

    } catch (Exception localException) {
    }
  }

  /**
   * Ticks once a second while a send is running (state empty or "retry") and within 120 seconds. A
   * final state from DiscoveryTask, or the time limit, hands over to checkRetry. Example: a first
   * attempt that ends unconfirmed sets "resend"; the next tick stops polling, and handleSendResult
   * starts the retry.
   */
  private final Runnable d_Broadcast = new Runnable() {
    @Override
    public void run() {
      try {
        broadcastSeconds += 1;
        if ((((broadcastState.equals("")) || (broadcastState.equals("retry"))) && (broadcastSeconds <= 120))) {
          broadcastHandler.postDelayed(this, 1000L);
        } else {
          checkRetry();
        }
      } catch (Exception localException) {
      }
    }
  };

  /**
   * Stops scanning and starts a DiscoveryTask for the stored SSID and password. It disables the
   * provisioning button and begins the state polling after 500 ms. A failure to start falls back
   * to scanning.
   */
  private void startBroadcast() {
    try {
      stopScanService();
      discoveryTask = new DiscoveryTask(new PacketEncoder(v_str_SSID, v_str_Password));
      discoveryTask.execute(new Void[0]);
      airWifiButton.setEnabled(false);
      if (broadcastHandler != null) {
        broadcastHandler.removeCallbacksAndMessages(null);
      }
      broadcastHandler = new Handler();
      broadcastHandler.postDelayed(d_Broadcast, 500L);
    } catch (Exception localException) {
      startScan();
    }
  }

  /**
   * Ends the current send (service, timer and task) before acting on broadcastState. "done" shows
   * the connecting message and rescans after 20 seconds. "resend" within 120 seconds restarts
   * once, with state "retry" and the clock reset to 0. "fail", an empty state and any other value
   * toast the failure and reopen the password dialog.
   */
  public void handleSendResult() {
    try {
      stopScanService();

      if (broadcastHandler != null) {
        broadcastHandler.removeCallbacksAndMessages(null);
      }

      if (discoveryTask != null) {
        discoveryTask.cancel(true);
        discoveryTask = null;
      }
      switch (broadcastState) {
        case "done":
          if (dialog != null) {
            dialog.dismiss();
          }

          wifiLayout.setVisibility(View.GONE);
          notFoundLayout.setVisibility(View.GONE);
          progressBar.setVisibility(View.VISIBLE);
          String str = app2.AppSettings.sessionToken + "\n\n" + getString(R.string.wifi_connecting);
          scanText.setText(str);

          if (scanHandler != null) {
            scanHandler.removeCallbacksAndMessages(null);
          }
          scanHandler = new Handler();
          scanHandler.postDelayed(() -> onWifiWaitTimeout(), 20000);
          break;
        case "resend":
          if (broadcastSeconds <= 120) {
            broadcastState = "retry";
            broadcastSeconds = 0;
            startBroadcast();
            break;
          }
          // out of time: handled like a failure
        default:
          if (dialog != null) {
            dialog.dismiss();
          }
          Toast.makeText(this, R.string.conn_fail, Toast.LENGTH_LONG).show();
          showPasswordDialog();
          break;
      }
    } catch (Exception localException) {
      startScan();
    }
  }

  /**
   * Records a diagnostic block for the scan, then routes through screen_open; errors while
   * building it are ignored so routing still happens. The block holds the scan time, result,
   * device count, pin state, previous address, current address, version, ticks and deviceId. It is
   * appended to pendingPinInput, and the current address replaces lastSongTitle.
   */
  private void showResult(String pResult) {
    try {
      String result = pResult.trim();
      String AP = "";

      broadcastState = "";
      // Angle brackets become full-width look-alikes, so deviceId cannot open or close a tag
      // inside the <b> markup built below.
      app2.AppSettings.deviceId = app2.AppSettings.deviceId.replace("<", "＜");
      app2.AppSettings.deviceId = app2.AppSettings.deviceId.replace(">", "＞");

      // The interface loop keeps the last non-loopback IPv4 address it meets.
      if ((wifiNetworkInfo != null) && (wifiNetworkInfo.isConnectedOrConnecting())) {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
          NetworkInterface inf = interfaces.nextElement();
          Enumeration<InetAddress> addresses = inf.getInetAddresses();
          while (addresses.hasMoreElements()) {
            InetAddress address = addresses.nextElement();
            if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
              AP = address.getHostAddress();
            }
          }
        }
      }

      wifiInfo = wifiManager.getConnectionInfo();
      if (wifiInfo != null) {
        int ipAddress = wifiInfo.getIpAddress();

        String ipString = String.format(Locale.US, "%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));
        AP = ipString;
      }

      String info = "\n\n=================================================================\n\n";
      info += "<b>Scan Done : " + scanStartTime + "</b>\n";
      info += "<b>Result : " + result + " / device : " + app2.AppSettings.foundDevices.length() + " / init : " + app2.AppSettings.pinState + "</b>";
      info += "\n<b>IP : " + app2.AppSettings.lastSongTitle + "</b>";
      info += "\n<b>IP Log : " + AP + "</b>";
      info += "\n<b>App Version : " + app2.AppSettings.versionName + "</b>";
      info += "\n<b>Scan Second : " + scanSeconds + "</b>";
      info += "\n<b>Message : " + app2.AppSettings.deviceId + "</b>";

      app2.AppSettings.pendingPinInput += info;
      app2.AppSettings.lastSongTitle = AP;
    } catch (Exception localException) {
    }
    screen_open(pResult);
  }

  private void screen_open(String result)
  {
    if ((getSharedPreferences("privacy_policy.html", 0).getBoolean("check", false)) || (!new NetworkAddressResolver().resolveLocalAddress(this)))
    {
      if (result.equals("List"))
      {
        if (!app2.AppSettings.lastSongTitle.equals("0.0.0.0"))
        {
          Intent intent = new Intent();
          intent.setClass(activity, DeviceActivity.class);
          startActivity(intent);
          finish();
        }
        else
        {
          stopScanning(false);
        }
      }
      else
      {
        stopScanning(true);
      }
    }
    else
    {
      // The policy screen is started with check=false, and this activity finishes.
      Bundle bundle = new Bundle();
      bundle.putBoolean("check", false);
      Intent intent = new Intent();
      intent.setClass(activity, PrivacyPolicyActivity.class);
      intent.putExtras(bundle);
      startActivity(intent);
      finish();
      overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }
  }
}
