/*
 * Handles the device's reply to a play operation that PlayOpTask has sent. It reposts itself every
 * second until AppSettings.isSessionReady is set. Then an INVALID_CMD reply sends the host screen
 * to its root menu, and any other reply shows the new state and resumes polling.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

/** Checks the device's answer to a play operation and updates the status text. */
class PlayOpFollowUp implements Runnable {
    final PlayOpTask playOpTask;
    PlayOpFollowUp(PlayOpTask task) { this.playOpTask = task; }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            if (AppSettings.serverResponse.contains("INVALID_CMD")) {
                playOpTask.hostActivity.openRootMenu();
            } else {
                UartCDActivity.idle = true;
                // Command 5 is the one the pause button sends, so it shows the pause text. Every
                // other command shows playing.
                playOpTask.hostActivity.statusText.setText(
                        playOpTask.cmd == 5 ? R.string.pause : R.string.playing);
                playOpTask.hostActivity.handler = new Handler();
                playOpTask.hostActivity.handler.postDelayed(() -> restartCover(playOpTask.hostActivity), 2500L);
            }
        } else {
            playOpTask.hostActivity.handler.postDelayed(this, 1000L);
        }
    }
    private static void restartCover(UartCDActivity activity) { activity.startCoverPolling(); }
}
