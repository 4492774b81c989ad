/*
 * Sends a setDABpreset request storing DABActivity.stationIndex at position, then schedules
 * DabPresetPollRunnable a second later on a fresh taskHandler. Until the session is ready it
 * retries every 500 ms on the existing taskHandler, which must already be set.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

class DabPresetRequestRunnable implements Runnable {
    final DABActivity activity;
    final int position;

    DabPresetRequestRunnable(DABActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            String url = "http://" + AppSettings.serverAddress + "/setDABpreset?item=" + DABActivity.stationIndex + "&pos=" + position;
            new HttpRequest(url, 0);
            activity.taskHandler = new Handler();
            activity.taskHandler.postDelayed(new DabPresetPollRunnable(this), 1000);
        } else {
            activity.taskHandler.postDelayed(this, 500);
        }
    }
}
