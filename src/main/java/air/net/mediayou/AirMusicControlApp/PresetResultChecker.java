/*
 * Waits, checking every 200 ms, until AppSettings.isSessionReady, then passes the task's preset
 * position to checkPresetResult on the same activity.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

class PresetResultChecker implements Runnable {
    final PresetDeleteTask task;

    PresetResultChecker(PresetDeleteTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            task.activity.checkPresetResult(task.position);
        } else {
            task.activity.handler.postDelayed(this, 200);
        }
    }
}
