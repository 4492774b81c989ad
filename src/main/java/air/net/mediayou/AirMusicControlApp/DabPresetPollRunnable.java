/*
 * Calls addPreset on the DAB activity with the saved position once AppSettings.isSessionReady is
 * set, and until then retries every second on taskHandler.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

class DabPresetPollRunnable implements Runnable {
    final DabPresetRequestRunnable outer;

    DabPresetPollRunnable(DabPresetRequestRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            outer.activity.addPreset(outer.position);
        } else {
            outer.activity.taskHandler.postDelayed(this, 1000);
        }
    }
}
