/*
 * Waits in 500 ms steps for isSessionReady, then builds a setfav request from
 * IRActivity.stationGroup, presetIndex and this position and passes it to HttpRequest. One second
 * later it starts FavPositionWaiter on a fresh mainHandler.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

class FavPositionSender implements Runnable {
    final IRActivity activity;
    final int position;

    FavPositionSender(IRActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    public void run() {
        if (AppSettings.isSessionReady) {
            String strURL = "http://" + AppSettings.serverAddress + "/setfav?id=" + IRActivity.stationGroup + "&item=" + IRActivity.presetIndex + "&favpos=" + position;
            HttpRequest urlTask = new HttpRequest(strURL, 60000);
            activity.mainHandler = new Handler();
            activity.mainHandler.postDelayed(new FavPositionWaiter(this), 1000);
        } else {
            activity.mainHandler.postDelayed(this, 500);
        }
    }
}
