/*
 * Polls once per second on WifiActivity.uiHandler until AppSettings.isSessionReady holds, then
 * passes its ConnectTask's unencoded network name to WifiActivity.showConnectResult.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

class ConnectResultCheck
        implements Runnable {
    final ConnectTask task;

    ConnectResultCheck(ConnectTask connectTask) {
        task = connectTask;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady)
            task.wifiActivity.showConnectResult(task.ssid);
        else
            WifiActivity.uiHandler.postDelayed(this, 1000);
    }
}
