/*
 * Saves an IR preset entry once the session is ready, polling every 500 ms until it is. It sends a
 * SaveGlobeIR request built from shared AppSettings values and the position, then starts
 * IrSaveWaitTask one second later to report the result.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

class IrSaveTask implements Runnable {
    final RDAActivity hostActivity;
    final int irPosition;

    IrSaveTask(RDAActivity hostActivity, int irPosition) {
        this.hostActivity = hostActivity;
        this.irPosition = irPosition;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            // Uri.encode escapes the name, so spaces or '&' in it cannot break the query string.
            // The sid and pos values go in as they are.
            String url = "http://" + AppSettings.serverAddress + "/SaveGlobeIR?sid=" + AppSettings.genreFilter + "&name=" + android.net.Uri.encode(AppSettings.yearFilter) + "&pos=" + this.irPosition;
            new HttpRequest(url, 0xea60);
            hostActivity.mainHandler = new Handler();
            hostActivity.mainHandler.postDelayed(new IrSaveWaitTask(this), 1000L);
        } else {
            hostActivity.mainHandler.postDelayed(this, 500L);
        }
    }
}
