/*
 * Once the session is ready, it constructs an InitLoader with the code and resets
 * IRActivity.retryCount to 0, so PinResultPoller's limit of 10 ready polls starts fresh. It then
 * starts that poller after 500 ms; otherwise it rechecks every 200 ms.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

class PinRequestWaiter implements Runnable {
    final String iCode;
    final IRActivity iActivity;
    final String iKey;

    PinRequestWaiter(IRActivity activity, String code, String key) {
        this.iActivity = activity;
        this.iCode = code;
        this.iKey = key;
    }

    public void run() {
        if (app2.AppSettings.isSessionReady) {
            InitLoader mL = new InitLoader(iCode);
            IRActivity.retryCount = 0;
            iActivity.mainHandler = new Handler();
            iActivity.mainHandler.postDelayed(new PinResultPoller(this), 500);
        } else {
            iActivity.mainHandler.postDelayed(this, 200);
        }
    }
}
