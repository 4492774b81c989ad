/*
 * Waits until AppSettings.isSessionReady, then passes the task's preset index to the fragment's
 * loadPresetRange; until then it re-posts itself every 200 ms on the fragment's handler.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

class DeletePresetRetryTask
implements Runnable {
    final DeletePresetTask task;

    DeletePresetRetryTask(DeletePresetTask deletePresetTask) {
        task = deletePresetTask;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            task.fragment.loadPresetRange(task.presetIndex);
        } else {
            task.fragment.handler.postDelayed(this, 200L);
        }
    }
}
