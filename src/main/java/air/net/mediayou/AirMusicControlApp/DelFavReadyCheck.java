/*
 * Once the session flag is set after a delete, passes the task's key and item, in that order, to
 * onDeleteResult; otherwise rechecks every 500 ms.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

class DelFavReadyCheck implements Runnable {
    final DelFavTask task;

    DelFavReadyCheck(DelFavTask task) { this.task = task; }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            task.owner.onDeleteResult(task.key, task.item);
        } else {
            task.owner.pollHandler.postDelayed(this, 500L);
        }
    }
}
