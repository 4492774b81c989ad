/*
 * Waits until AppSettings.isSessionReady is set, then hands the FavSetTask's favorite position to
 * the activity's reply handler, rechecking every 500 ms.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

class FavCheckTask implements Runnable {
    final FavSetTask setTask;

    FavCheckTask(FavSetTask setTask) {
        this.setTask = setTask;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            setTask.activity.handleFavResponse(setTask.favPosition);
        } else {
            setTask.activity.mainHandler.postDelayed(this, 500);
        }
    }
}
