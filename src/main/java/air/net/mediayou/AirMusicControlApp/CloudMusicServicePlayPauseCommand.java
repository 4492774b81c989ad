/*
 * Waits until the shared session is free, sends one PlayPause request to the device and schedules
 * a PlayPauseFollowUp one second later on a fresh Handler.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

/**
 * Sends PlayPause once isSessionReady is true, checking every 500 ms. Replacing actionHandler lets
 * onDestroy cancel the pending follow-up.
 */
class CloudMusicServicePlayPauseCommand implements Runnable {
    final CloudMusicService service;
    final String command;

    CloudMusicServicePlayPauseCommand(CloudMusicService service, String command) {
        this.service = service;
        this.command = command;
    }

    public void run() {
        if (AppSettings.isSessionReady) {
            //----------------------------------------------------------------------------------
            String urlText = "http://" + AppSettings.serverAddress + "/PlayOP?cmd=PlayPause";
            new HttpRequest(urlText, 10000);
            //----------------------------------------------------------------------------------
            service.actionHandler = new Handler();
            service.actionHandler.postDelayed(new PlayPauseFollowUp(this), 1000);
        } else {
            // Nothing is sent while busy; this reschedule goes through whatever actionHandler the
            // service holds at that moment, so that field must already be set before the first
            // run.
            service.actionHandler.postDelayed(this, 500); //reschedule after 0.5 seconds
        }
    }
}
