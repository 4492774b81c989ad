/*
 * Runs after an AirableRequestRunnable request. Once the session is ready it passes that request's
 * data and AppSettings.serverResponse to the activity, but only while CloudMusicActivity.isActive,
 * and then calls schedulePoll(500) regardless. Otherwise it retries every 100 ms.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

class PlaybackWaitRunnable implements Runnable {
    final AirableRequestRunnable outer;

    PlaybackWaitRunnable(AirableRequestRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            if (CloudMusicActivity.isActive) {
                outer.activity.handleCommandResponse(outer.data, AppSettings.serverResponse);
            }
            outer.activity.schedulePoll(500);
        } else {
            outer.activity.mainHandler.postDelayed(this, 100);
        }
    }
}
