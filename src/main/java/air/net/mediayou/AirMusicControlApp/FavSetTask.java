/*
 * Sends the setfav request for the activity's presetListType, presetSlot and this favorite
 * position once AppSettings.isSessionReady is set, retrying every 500 ms otherwise, then posts a
 * FavCheckTask one second later on a new mainHandler to read the reply.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

class FavSetTask implements Runnable {
    final PodcastActivity activity;
    final int favPosition;

    FavSetTask(PodcastActivity activity, int favPosition) {
        this.activity = activity;
        this.favPosition = favPosition;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            String preUrl = "http://" + AppSettings.serverAddress + "/setfav?id=" + PodcastActivity.presetListType + "&item=" + PodcastActivity.presetSlot + "&favpos=" + favPosition;

            new HttpRequest(preUrl, 60000);

            activity.mainHandler = new Handler();
            activity.mainHandler.postDelayed(new FavCheckTask(this), 1000);
        } else {
            activity.mainHandler.postDelayed(this, 500);
        }
    }
}
