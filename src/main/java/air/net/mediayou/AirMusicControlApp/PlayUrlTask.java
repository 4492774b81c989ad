/*
 * Builds a /play_url request for an item id once the session is ready, and retries every 500 ms
 * until then.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

class PlayUrlTask implements Runnable {
    final PlaybackController owner;
    final String id;
    final String name;
    /**
     * Like name, this is not sent with the request; both are passed on only when the ready check
     * succeeds.
     */
    final String extra;

    PlayUrlTask(PlaybackController owner, String id, String name, String extra) {
        this.owner = owner;
        this.id    = id;
        this.name  = name;
        this.extra = extra;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            String url = "http://" + AppSettings.serverAddress + "/play_url?id=" + id;
            new HttpRequest(url, 30000);
            // A fresh Handler replaces owner.pollHandler, and the PlayUrlReadyCheck posted one
            // second later repeats on it until its conditions hold.
            owner.pollHandler = new Handler();
            owner.pollHandler.postDelayed(new PlayUrlReadyCheck(this), 1000L);
        } else {
            owner.pollHandler.postDelayed(this, 500L);
        }
    }
}
