package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

/**
 * Waits in 200 ms steps until the session is ready, then builds one InitLoader with the pin and
 * hands over to PinPollTask.
 */
class PinWaitTask implements Runnable {
    final USBCDUPnPActivity activity;
    final String pinCode;
    final String pinKey;

    PinWaitTask(USBCDUPnPActivity activity, String pinCode, String pinKey) {
        this.activity = activity;
        this.pinCode = pinCode;
        this.pinKey = pinKey;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            new InitLoader(this.pinCode);
            USBCDUPnPActivity.spareCount = 0;
            // The new Handler binds to the calling thread's looper.
            this.activity.handler = new Handler();
            this.activity.handler.postDelayed(new PinPollTask(this), 500);
            return;
        }
        this.activity.handler.postDelayed(this, 200);
    }
}
