/*
 * Waits, polling every 500 ms, until the session is ready again after the save request. It then
 * passes the saved position to the host activity's hotkey handler.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

class IrSaveWaitTask implements Runnable {
    final IrSaveTask irSaveTask;

    IrSaveWaitTask(IrSaveTask irSaveTask) {
        this.irSaveTask = irSaveTask;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            this.irSaveTask.hostActivity.handleHotkeyResponse(this.irSaveTask.irPosition);
        } else {
            this.irSaveTask.hostActivity.mainHandler.postDelayed(this, 500L);
        }
    }
}
