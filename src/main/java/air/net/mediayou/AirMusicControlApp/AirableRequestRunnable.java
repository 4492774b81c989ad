/*
 * Waits for AppSettings.isSessionReady, retrying every 100 ms on the activity's mainHandler, which
 * must already exist. It then sends one request for url to the server and schedules
 * PlaybackWaitRunnable, which later passes data back to the activity.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

class AirableRequestRunnable implements Runnable {
    final CloudMusicActivity activity;
    final String url;
    final String data;

    AirableRequestRunnable(CloudMusicActivity activity, String url, String data) {
        this.activity = activity;
        this.url = url;
        this.data = data;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            String fullUrl = "http://" + AppSettings.serverAddress + "/AirableAction?url=" + url;
            new HttpRequest(fullUrl, 40000);
            // The no-argument Handler binds to the looper of the thread running this method, and
            // the wait runnable and its retries use this new handler.
            activity.mainHandler = new Handler();
            activity.mainHandler.postDelayed(new PlaybackWaitRunnable(this), 1000);
        } else {
            activity.mainHandler.postDelayed(this, 100);
        }
    }
}
