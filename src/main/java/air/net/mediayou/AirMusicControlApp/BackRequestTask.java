/*
 * Builds a /back request once the shared session is ready, and retries every 500 ms until then.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

class BackRequestTask implements Runnable {
    final ControlHandler owner;
    final String command;

    BackRequestTask(ControlHandler owner, String command) {
        this.owner   = owner;
        this.command = command;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            String url = "http://" + AppSettings.serverAddress + "/back";
            new HttpRequest(url, 30000);
            owner.taskHandler = new Handler();
            // A new Handler replaces owner.taskHandler. The BackReadyCheck posted here 500 ms
            // later keeps reposting itself on that same field.
            owner.taskHandler.postDelayed(new BackReadyCheck(this), 500L);
        } else {
            owner.taskHandler.postDelayed(this, 500L);
        }
    }
}
