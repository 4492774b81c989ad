/*
 * After a PodDownload request, waits for the session flag and then passes the task's action to
 * handleDownloadResult, rechecking every 500 ms on the owner's coverHandler.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

class PodDownloadReadyCheck implements Runnable {
    final PodDownloadTask task;

    PodDownloadReadyCheck(PodDownloadTask task) { this.task = task; }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            task.owner.handleDownloadResult(task.action);
        } else {
            task.owner.coverHandler.postDelayed(this, 500L);
        }
    }
}
