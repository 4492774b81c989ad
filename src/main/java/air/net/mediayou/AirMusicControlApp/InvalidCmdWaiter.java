/*
 * Once the session is ready, it constructs a StopRequestScheduler. One second later, on a fresh
 * mainHandler, it runs PlayCommandRunner, which reads first, second and third from this object.
 * Until the session is ready it rechecks every 500 ms.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

class InvalidCmdWaiter implements Runnable {
    final String first;
    final String second;
    final String third;
    final IRActivity activity;

    InvalidCmdWaiter(IRActivity activity, String first, String second, String third) {
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public void run() {
        if (AppSettings.isSessionReady) {
            StopRequestScheduler mSR = new StopRequestScheduler();
            activity.mainHandler = new Handler();
            activity.mainHandler.postDelayed(new PlayCommandRunner(this), 1000);
        } else {
            activity.mainHandler.postDelayed(this, 500);
        }
    }
}
