/*
 * Once isSessionReady, builds a PlayPause request and after 1000 ms hands over to a NoticeWaiter;
 * until then it reposts itself every 500 ms. The hand-off replaces the service's taskHandler with
 * a handler on the current thread.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

// send play/pause command
class PlayPauseCommand implements Runnable {
    final CloudMusicJobService service;
    final String notice;

    PlayPauseCommand(CloudMusicJobService service, String notice) {
        this.service = service;
        this.notice = notice;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            String url1 = "http://" + AppSettings.serverAddress + "/PlayOP?cmd=PlayPause";
            HttpRequest task = new HttpRequest(url1, 10000);
            service.taskHandler = new Handler();
            service.taskHandler.postDelayed(new NoticeWaiter(this), 1000);
        } else {
            service.taskHandler.postDelayed(this, 500);
        }
    }
}
