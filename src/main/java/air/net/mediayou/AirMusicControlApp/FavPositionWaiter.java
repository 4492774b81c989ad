/*
 * The second step after FavPositionSender: it rechecks isSessionReady every 500 ms, then hands the
 * sender's position to processStatusResponse.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

class FavPositionWaiter implements Runnable {
    private final FavPositionSender sender;

    FavPositionWaiter(FavPositionSender sender) {
        this.sender = sender;
    }

    public void run() {
        if (AppSettings.isSessionReady) {
            sender.activity.processStatusResponse(sender.position);
        } else {
            sender.activity.mainHandler.postDelayed(this, 500);
        }
    }
}
