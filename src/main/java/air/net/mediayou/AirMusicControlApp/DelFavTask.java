/*
 * Builds a /delfav request for one item when the session is ready, retrying every 500 ms before
 * that, and starts a DelFavReadyCheck one second later.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

class DelFavTask implements Runnable {
    final PlaybackController owner;
    final String item;
    /**
     * Not sent to the server; it is only handed back to the owner along with the result.
     */
    final String key;

    DelFavTask(PlaybackController owner, String item, String key) {
        this.owner = owner;
        this.item = item;
        this.key = key;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            String url = "http://" + AppSettings.serverAddress + "/delfav?item=" + item;
            new HttpRequest(url, 30000);
            owner.pollHandler = new Handler();
            owner.pollHandler.postDelayed(new DelFavReadyCheck(this), 1000L);
        } else {
            owner.pollHandler.postDelayed(this, 500L);
        }
    }
}
