/*
 * Sends a play-operation command to the device once AppSettings.isSessionReady is set, retrying
 * every 500 ms until then. After sending, it posts PlayOpFollowUp on a fresh host Handler, which
 * reads the reply one second later.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

/** Sends a UART CD play operation to the device. */
class PlayOpTask implements Runnable {
    final UartCDActivity hostActivity;
    final int cmd;
    PlayOpTask(UartCDActivity host, int cmd) { this.hostActivity = host; this.cmd = cmd; }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            String path = "http://" + AppSettings.serverAddress + "/UARTCD_PlayOP?cmd=" + cmd;
            new HttpRequest(path, 30000);
            hostActivity.handler = new Handler();
            hostActivity.handler.postDelayed(new PlayOpFollowUp(this), 1000L);
        } else {
            hostActivity.handler.postDelayed(this, 500L);
        }
    }
}
