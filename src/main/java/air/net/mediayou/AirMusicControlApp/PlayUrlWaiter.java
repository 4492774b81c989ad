/*
 * Rechecks isSessionReady every second after PlayUrlSender's request, then calls parseUrlAndPlay
 * with the sender's url and name.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

class PlayUrlWaiter implements Runnable {
    private final PlayUrlSender sender;

    PlayUrlWaiter(PlayUrlSender sender) {
        this.sender = sender;
    }

    public void run() {
        if (AppSettings.isSessionReady) {
            sender.activity.parseUrlAndPlay(sender.url, sender.name);
        } else {
            sender.activity.mainHandler.postDelayed(this, 1000);
        }
    }
}
