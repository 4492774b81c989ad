/*
 * Once the session is ready after a search request, sets PlaybackController.idle and opens the
 * child list for the task's childId; otherwise rechecks every second.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

class ServerRequestReadyCheck implements Runnable {
    final ServerRequestTask task;

    ServerRequestReadyCheck(ServerRequestTask task) { this.task = task; }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            PlaybackController.idle = true;
            task.owner.openChildList(task.childId);
        } else {
            task.owner.pollHandler.postDelayed(this, 1000L);
        }
    }
}
