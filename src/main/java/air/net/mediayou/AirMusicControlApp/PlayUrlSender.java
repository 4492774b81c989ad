/*
 * Waits in 500 ms steps for isSessionReady, then builds a play_url request for this id and passes
 * it to HttpRequest. One second later, on a fresh mainHandler, it starts PlayUrlWaiter, which uses
 * url and name.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

class PlayUrlSender implements Runnable {
    final IRActivity activity;
    private final String id;
    final String url;
    final String name;

    PlayUrlSender(IRActivity activity, String id, String url, String name) {
        this.activity = activity;
        this.id = id;
        this.url = url;
        this.name = name;
    }

    public void run() {
        if (AppSettings.isSessionReady) {
            String strURL = "http://" + AppSettings.serverAddress + "/play_url?id=" + id;
            HttpRequest urlTask = new HttpRequest(strURL, 60000);
            activity.mainHandler = new Handler();
            activity.mainHandler.postDelayed(new PlayUrlWaiter(this), 1000);
        } else {
            activity.mainHandler.postDelayed(this, 500);
        }
    }
}
