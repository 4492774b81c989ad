/*
 * Shows the privacy policy in a WebView and records whether the user accepted it. onCreate maps
 * the device locale to a language, then probes remote policy pages on a "GetPolicy" HandlerThread.
 * The result is relayed back through mainHandler, so the WebView loads on the main thread, and an
 * empty URL means the bundled asset. The static isInternalExit flag marks deliberate exits, and
 * onStop and onDestroy use it to decide whether AppService is told to quit.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app2.AppSettings;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class PrivacyPolicyActivity extends AppCompatActivity {
    private SharedPreferences prefs;
    private Activity activity;
    private WebView webView;
    private LinearLayout loadingLayout;
    private Handler mainHandler, workerHandler;
    /**
     * These fields are written by onCreate on the main thread and by checkPolicyUrl on the worker
     * thread. An empty policyUrl stands for the bundled copy.
     */
    private static String policyLanguage, policyBaseUrl, policyUrl;
    // true when the activity is left on purpose (back, accept, link), so the service is not told to quit
    private static boolean isInternalExit;

    private void loadPolicy() {
        // For a remote page the loading view stays up until onPageFinished hides it. Any exception
        // here falls back to the bundled asset.
        try {
            if (policyUrl.equals("")) {
                loadingLayout.setVisibility(View.GONE);
                webView.loadUrl("file:///android_asset/privacy_policy.html");
            } else
                webView.loadUrl(policyUrl);
        } catch (Exception e) {
            loadingLayout.setVisibility(View.GONE);
            webView.loadUrl("file:///android_asset/privacy_policy.html");
        }
    }

    /**
     * Runs on the main thread through mainHandler, which makes touching the WebView allowed here.
     */
    private boolean onPolicyChecked(Message msg) {
        loadPolicy();
        return true;
    }

    // Probes the localized policy page, then the English one, then the fallback host; empty means use the bundled copy
    private void checkPolicyUrl() {
        try {
            // Each probe allows a 2 s connect timeout, so the worst case is three timed probes.
            // For a German device the order is de.html, then en.html on the primary host, then
            // de.html on the fallback host.
            HttpURLConnection connect = (HttpURLConnection) new URL(policyUrl).openConnection();
            connect.setConnectTimeout(2000);
            connect.connect();

            if (connect.getResponseCode() != 200) {
                policyUrl = policyBaseUrl + "policy/en.html";
                connect = (HttpURLConnection) new URL(policyUrl).openConnection();
                connect.setConnectTimeout(2000);
                connect.connect();

                if (connect.getResponseCode() != 200) {
                    // The fallback host is tried with the localized name again, not the English
                    // one, unless langCode is "eng".
                    policyBaseUrl = "https://policy-backup.example/";
                    policyUrl = policyBaseUrl + "policy/en.html";
                    if (!AppSettings.langCode.equals("eng"))
                        policyUrl = policyBaseUrl + "policy/" + policyLanguage + ".html";
                    connect = (HttpURLConnection) new URL(policyUrl).openConnection();
                    connect.setConnectTimeout(2000);
                    connect.connect();

                    if (connect.getResponseCode() != 200)
                        policyUrl = "";
                }
            }
        } catch (Exception e) {
            // Any failure, such as a timeout or an unknown host, skips the remaining probes and
            // selects the bundled copy.
            policyUrl = "";
        } finally {
            // Sending from finally means the page is always loaded, whatever the probes did. The
            // message reaches onWorkerMessage on this same worker thread.
            workerHandler.sendMessage(new Message());
        }
    }

    /**
     * Relays the "probe done" signal from the worker looper to mainHandler. onPolicyChecked
     * ignores the what value of -1.
     */
    private boolean onWorkerMessage(Message msg) {
        try {
            Message pin = workerHandler.obtainMessage();
            pin.what = -1;
            mainHandler.sendMessage(pin);
        } catch (Exception e) {
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy);
        AllApplication.getInstance().addActivity(this);

        // When resolveLocalAddress fails, the activity goes to LaunchActivity instead. Setting
        // isInternalExit first keeps onStop and onDestroy from treating this as a real exit.
        if (!new NetworkAddressResolver().resolveLocalAddress(this)) {
            isInternalExit = true;
            Intent intent = new Intent();
            intent.setClass(this, LaunchActivity.class);
            startActivity(intent);
            finish();
        } else {
            try {
                activity = this;
                // The flag is static and keeps its value from any earlier instance, so it is reset
                // for this one.
                isInternalExit = false;
                TextView tb = findViewById(R.id.tv_pp_back);
                TextView tm = findViewById(R.id.tv_pp_text);
                TextView tp = findViewById(R.id.tv_pp);
                loadingLayout = findViewById(R.id.ll_load);
                webView = findViewById(R.id.wv);
                webView.setVerticalScrollBarEnabled(true);
                webView.requestFocus();
                webView.setWebViewClient(new PrivacyWebViewClient());
                webView.clearHistory();
                webView.clearFormData();
                // History, form data and cache are cleared, and LOAD_NO_CACHE makes each opening
                // fetch the page fresh. Mode 0 is WebSettings.MIXED_CONTENT_ALWAYS_ALLOW.
                webView.clearCache(true);
                WebSettings s = webView.getSettings();
                s.setCacheMode(WebSettings.LOAD_NO_CACHE);
                s.setMixedContentMode(0);

                if (!new NetworkAddressResolver().resolveLocalAddress(this)) {
                    isInternalExit = true;
                    AllApplication.getInstance().restartApp(activity);
                } else {
                    // A Norwegian Bokmål device reports "nb". It is stored as languageCode "no" /
                    // langCode "nor", and mapped back to "nb" below for the page name nb.html.
                    AppSettings.languageCode = Locale.getDefault().getLanguage();
                    AppSettings.localeTag = Locale.getDefault().toString();

                    // Maps the two-letter language to the app's three-letter langCode. Anything
                    // unmatched becomes "eng", which makes the first probe use en.html.
                    switch (AppSettings.languageCode) {
                        case "cs":
                            AppSettings.langCode = "cze";
                            break;
                        case "ko":
                            AppSettings.langCode = "kor";
                            break;
                        case "da":
                            AppSettings.langCode = "dan";
                            break;
                        case "de":
                            AppSettings.langCode = "ger";
                            break;
                        case "es":
                            AppSettings.langCode = "spn";
                            break;
                        case "fi":
                            AppSettings.langCode = "fin";
                            break;
                        case "fr":
                            AppSettings.langCode = "fre";
                            break;
                        case "hu":
                            AppSettings.langCode = "hun";
                            break;
                        case "it":
                            AppSettings.langCode = "ita";
                            break;
                        case "ja":
                            AppSettings.langCode = "jpn";
                            break;
                        case "nl":
                            AppSettings.langCode = "dut";
                            break;
                        case "no":
                        case "nb":
                            AppSettings.languageCode = "no";
                            AppSettings.langCode = "nor";
                            break;
                        case "pl":
                            AppSettings.langCode = "pol";
                            break;
                        case "pt":
                            AppSettings.langCode = "por";
                            break;
                        case "ru":
                            AppSettings.langCode = "rus";
                            break;
                        case "sk":
                            AppSettings.langCode = "slo";
                            break;
                        case "sv":
                            AppSettings.langCode = "swe";
                            break;
                        case "tr":
                            AppSettings.langCode = "tur";
                            break;
                        default:
                            AppSettings.langCode = "eng";
                    }

                    // localeTag is the full Locale.toString() form, such as "zh_TW_#Hant", and it
                    // overrides the first switch. A bare "zh" counts as Traditional, so a "zh_CN"
                    // device ends with langCode "chn" and page zh_CN.html.
                    switch (AppSettings.localeTag) {
                        case "zh_TW_#Hant":
                        case "zh_HK":
                        case "zh_MO":
                        case "zh_TW":
                        case "zh":
                            AppSettings.langCode = "twn";
                            AppSettings.languageCode = "zh_TW";
                            break;
                        case "zh_CN_#Hans":
                        case "zh_CN":
                            AppSettings.langCode = "chn";
                            AppSettings.languageCode = "zh_CN";
                            break;
                    }

                    // For example, a device that reports "nb" was stored as "no" and is turned
                    // back into "nb" here, giving nb.html.
                    policyLanguage = AppSettings.languageCode;
                    if (policyLanguage.equals("no"))
                        policyLanguage = "nb";
                    policyBaseUrl = "https://policy-primary.example/web/";
                    policyUrl = policyBaseUrl + "policy/en.html";

                    if (!AppSettings.langCode.equals("eng"))
                        policyUrl = policyBaseUrl + "policy/" + policyLanguage + ".html";

                    // Created on the main thread, so the callback that loads the WebView runs
                    // there.
                    mainHandler = new Handler(msg -> onPolicyChecked(msg));

                    Runnable policyTask = this::checkPolicyUrl;

                    // The thread is started before getLooper(), because the looper exists only
                    // once the thread runs. The probes then stay off the main thread, where
                    // network I/O is not allowed.
                    HandlerThread m = new HandlerThread("GetPolicy");
                    m.start();

                    workerHandler = new Handler(m.getLooper(), msg -> onWorkerMessage(msg));
                    workerHandler.post(policyTask);
                }
                // By default only the back control shows. Before acceptance, the message and
                // accept controls show instead.
                tb.setVisibility(View.VISIBLE);
                tm.setVisibility(View.GONE);
                tp.setVisibility(View.GONE);

                // The "check" flag means the policy was accepted. onAcceptClick sets it, and
                // onBackPressed reads it.
                prefs = getSharedPreferences("privacy_policy.html", Activity.MODE_PRIVATE);
                if (!prefs.getBoolean("check", false)) {
                    tb.setVisibility(View.GONE);
                    tm.setVisibility(View.VISIBLE);
                    tp.setVisibility(View.VISIBLE);
                }

                tb.setOnClickListener(this::onBackClick);
                tp.setOnClickListener(this::onAcceptClick);
                // AppService is started with this activity's action name and the notification
                // text.
                String action = AppSettings.appPackage + ".PrivacyPolicyActivity";
                Intent intent = new Intent();
                intent.setClass(this, AppService.class);
                intent.putExtra("act", action);
                // "path" carries the text AppService shows in its notification.
                intent.putExtra("path", getString(R.string.pp));
                startService(intent);
            } catch (Exception ignored) {
            }
        }
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * Marks the exit as internal, saves the acceptance, then opens LaunchActivity and closes this
     * screen.
     */
    private void onAcceptClick(View v) {
        try {
            isInternalExit = true;
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("check", true);
            edit.apply();
            Intent intent = new Intent();
            intent.setClass(this.getApplicationContext(), LaunchActivity.class);
            startActivity(intent);
            finish();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        // isAutoPlay is decided in onStop from isInternalExit. Only leaving by some other route
        // makes the service quit. isInternalExit also covers the permission-failed path, where
        // onCreate finishes before activity is set.
        super.onDestroy();
        if (AppSettings.isAutoPlay && !isInternalExit) {
            Intent intent = new Intent();
            intent.putExtra("path", "quit");
            intent.setClass(activity, AppService.class);
            startService(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Until the policy is accepted, back is handed to AppExitHelper and does not simply close
        // this screen.
        try {
            if (!prefs.getBoolean("check", false))
                new AppExitHelper(this);
            else {
                // The flag is set before finish so that onStop sees a deliberate exit.
                isInternalExit = true;
                finish();
                overridePendingTransition(R.anim.right_in, R.anim.right_out);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onStop() {
        // Leaving through Home or another app leaves the flag false, so isAutoPlay becomes true
        // and a later onDestroy sends "quit". Back after acceptance, accept or a link sets the
        // flag and avoids that.
        super.onStop();
        AppSettings.isAutoPlay = !isInternalExit;
    }

    /**
     * Routes link clicks out of the WebView, hides the loading view when a page ends, and handles
     * SSL errors.
     */
    private class PrivacyWebViewClient extends WebViewClient {
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The flag is set before startActivity, because the external app pauses and stops this
            // activity.
            isInternalExit = true;

            Intent intent;
            Uri uri = Uri.parse(url);
            // mailto links go to mail apps through ACTION_SENDTO, and all other links open with
            // ACTION_VIEW.
            if (url.startsWith("mailto:"))
                intent = new Intent(Intent.ACTION_SENDTO, uri);
            else
                intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
                finish();
            } catch (ActivityNotFoundException e) {
                // When no app can handle the link, this activity stays open and ordinary exit
                // handling is restored. Returning true keeps the WebView from loading the link
                // itself.
                isInternalExit = false;
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // This also runs after the bundled asset loads, so the loading view is hidden on every
            // path.
            try {
                loadingLayout.setVisibility(View.GONE);
            } catch (Exception e) {
                webView.loadUrl("file:///android_asset/privacy_policy.html");
            }
        }

        @Override
        public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
            // The dialog cannot be dismissed by back or outside touch, so the user has to choose.
            // Every button cancels the failed load, and "yes" also shows the bundled copy.
            try {
                loadingLayout.setVisibility(View.GONE);
                View vb = View.inflate(activity, R.layout.alert, null);
                TextView at = vb.findViewById(R.id.tv_alert_title);
                TextView am = vb.findViewById(R.id.tv_alert_msg);
                TextView yn = vb.findViewById(R.id.tv_op);
                TextView ok = vb.findViewById(R.id.tv_ok);
                ImageView cn = vb.findViewById(R.id.iv_close);
                at.setText(R.string.ssl_error);
                am.setText(R.string.ssl_msg);
                Dialog dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);
                cn.setOnClickListener(view -> {
                    h.cancel();
                    dialog.dismiss();
                });
                yn.setVisibility(View.VISIBLE);
                yn.setText(R.string.no);
                yn.setOnClickListener(view -> {
                    h.cancel();
                    dialog.dismiss();
                });
                ok.setText(R.string.yes);
                ok.setOnClickListener(view -> {
                    h.cancel();
                    webView.loadUrl("file:///android_asset/privacy_policy.html");
                    dialog.dismiss();
                });
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(vb);
                dialog.setCancelable(false);
                dialog.show();
            } catch (Exception ex) {
                // If the dialog cannot be built, the bundled copy is shown directly.
                webView.loadUrl("file:///android_asset/privacy_policy.html");
            }
        }
    }
}
