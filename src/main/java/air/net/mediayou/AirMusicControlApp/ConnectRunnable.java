/*
 * Polls every 200 ms until AppSettings.isSessionReady, then starts InitLoader with the PIN and
 * resets the attempt counter. After 500 ms it hands over to PinPollRunnable on a fresh
 * activity.mainHandler. The activity, PIN and MAC are kept so the poller can use them.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

class ConnectRunnable implements Runnable {
    final BroadcastActivity activity;

    final String pin;
    final String mac;

    ConnectRunnable(BroadcastActivity activity, String pin, String mac) {
        this.activity = activity;
        this.pin = pin;
        this.mac = mac;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            new InitLoader(pin);
            BroadcastActivity.connectPollCount = 0;
            activity.mainHandler = new Handler();
            PinPollRunnable pinPollRnbl = new PinPollRunnable(this);
            activity.mainHandler.postDelayed(pinPollRnbl, 200 * 2 + 100);
        } else {
            activity.mainHandler.postDelayed(this, 200);
        }
    }
}
