/*
 * Waits for the session flag after a back request and then hands the command to the owner's
 * navigateByType, rechecking every 200 ms on the owner's taskHandler.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

class BackReadyCheck implements Runnable {
    final BackRequestTask task;

    BackReadyCheck(BackRequestTask task) { this.task = task; }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            task.owner.navigateByType(task.command);
        } else {
            task.owner.taskHandler.postDelayed(this, 200L);
        }
    }
}
