/*
 * Runs once the session is ready, polling every 200 ms until it is. It then builds an InitLoader
 * with the PIN, resets the shared retry counter and hands off to a PinResultTask after 500 ms.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

class ConnectWaitTask implements Runnable {
    final RDAActivity hostActivity;
    final String pinCode;
    final String preferenceKey;

    ConnectWaitTask(RDAActivity hostActivity, String pinCode, String preferenceKey) {
        this.hostActivity = hostActivity;
        this.pinCode = pinCode;
        this.preferenceKey = preferenceKey;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            new InitLoader(this.pinCode);
            RDAActivity.retryCount = 0;
            // A fresh Handler replaces the activity's one, and later retries by PinResultTask post
            // through this new handler.
            hostActivity.mainHandler = new Handler();
            hostActivity.mainHandler.postDelayed(new PinResultTask(this), 0x1f4L);
        } else {
            hostActivity.mainHandler.postDelayed(this, 200L);
        }
    }
}
