/*
 * Issues the request held in the static PlaybackController.searchUrl, with the argument 60000,
 * once the session is ready, and polls every 500 ms before that.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

class ServerRequestTask implements Runnable {
    final PlaybackController owner;
    final String childId;

    ServerRequestTask(PlaybackController owner, String childId) {
        this.owner   = owner;
        this.childId = childId;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            // If building the request or the Handler throws, no ready check is posted, so the
            // child list is never opened and the task ends without notice.
            try {
                new HttpRequest(PlaybackController.searchUrl, 60000);
                owner.pollHandler = new Handler();
                owner.pollHandler.postDelayed(new ServerRequestReadyCheck(this), 500L);
            } catch (Exception unused) {
            }
        } else {
            owner.pollHandler.postDelayed(this, 500L);
        }
    }
}
