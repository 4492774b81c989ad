/*
 * Sends "/delFMpreset" for one 1-based preset once AppSettings.isSessionReady, checking again
 * every 200 ms until then, and hands off to PresetResultChecker after 1 s. Both steps post through
 * the activity's shared handler field, which is replaced before the follow-up is posted.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

class PresetDeleteTask implements Runnable {
    final FMListActivity activity;
    final int position;

    PresetDeleteTask(FMListActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            String url = "http://" + AppSettings.serverAddress + "/delFMpreset?item=" + position;
            new HttpRequest(url, 30000);
            activity.handler = new Handler();
            activity.handler.postDelayed(new PresetResultChecker(this), 1000);
        } else {
            activity.handler.postDelayed(this, 200);
        }
    }
}
