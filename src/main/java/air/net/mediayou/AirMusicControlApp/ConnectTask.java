/*
 * Sends the join request for one chosen network. Each run re-posts itself every 500 ms on
 * WifiActivity.uiHandler until AppSettings.isSessionReady holds. It then builds an HttpRequest for
 * /setwifi from the already URL-encoded name and password, and posts a ConnectResultCheck one
 * second later; the plain ssid is carried along only so the result can name it.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

class ConnectTask
        implements Runnable {
    final WifiActivity wifiActivity;
    final String encodedSsid;
    final String password;
    final String ssid;

    ConnectTask(WifiActivity activity, String encodedSssid, String pwd, String origSsid) {
        wifiActivity = activity;
        encodedSsid = encodedSssid;
        password = pwd;
        ssid = origSsid;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            String url = "http://" + AppSettings.serverAddress + "/setwifi?ssid=" + encodedSsid + "&pw=" + password;
            new HttpRequest(url, 30000);
            WifiActivity.uiHandler = new Handler();
            WifiActivity.uiHandler.postDelayed(new ConnectResultCheck(this), 1000);
        } else
            WifiActivity.uiHandler.postDelayed(this, 500);
    }
}
