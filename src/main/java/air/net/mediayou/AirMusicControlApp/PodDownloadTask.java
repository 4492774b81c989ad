/*
 * Builds a PodDownload request for the id in the static ControlHandler.fileStatus with the given
 * action, first waiting in 500 ms steps for the session.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

class PodDownloadTask implements Runnable {
    final ControlHandler owner;
    final String action;

    PodDownloadTask(ControlHandler owner, String action) {
        this.owner  = owner;
        this.action = action;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            // fileStatus is read when the request is built, not when the task is created, so a
            // change in between alters the id that is sent.
            String url = "http://" + AppSettings.serverAddress
                    + "/PodDownload?id=" + ControlHandler.fileStatus
                    + "&action=" + action;
            new HttpRequest(url, 30000);
            owner.coverHandler = new Handler();
            owner.coverHandler.postDelayed(new PodDownloadReadyCheck(this), 1000L);
        } else {
            owner.coverHandler.postDelayed(this, 500L);
        }
    }
}
