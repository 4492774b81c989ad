/*
 * Waits until the session is ready and AppSettings.serverResponse is non-empty, then calls
 * playFromUrl with the task's id, name and extra; otherwise rechecks every second.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

class PlayUrlReadyCheck implements Runnable {
    final PlayUrlTask task;

    PlayUrlReadyCheck(PlayUrlTask task) { this.task = task; }

    @Override
    public void run() {
        if (AppSettings.isSessionReady && !AppSettings.serverResponse.equals("")) {
            task.owner.playFromUrl(task.id, task.name, task.extra);
        } else {
            task.owner.pollHandler.postDelayed(this, 1000L);
        }
    }
}
