/*
 * Polls the PIN state that the session publishes in AppSettings.pinState, every 200 ms, after
 * ConnectWaitTask has started the connection. "Y" stores the PIN as the current one and in the
 * "PIN" preferences under the given key, then returns to the main screen. "P" asks for a PIN, and
 * "E" or too many polls reports a failed connection.
 */
package air.net.mediayou.AirMusicControlApp;

import android.content.SharedPreferences;

import app2.AppSettings;

class PinResultTask implements Runnable {
    final ConnectWaitTask connectWaitTask;

    PinResultTask(ConnectWaitTask connectWaitTask) {
        this.connectWaitTask = connectWaitTask;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            // The counter grows only on polls made while the session is ready. It starts at 0 from
            // ConnectWaitTask, so the 11th ready poll without an answer fails, about 500 + 10 ×
            // 200 = 2500 ms in.
            RDAActivity.retryCount++;
            try {
                // "Y" and "P" are tested before the retry limit, so an answer that arrives on the
                // last poll still wins.
                if (AppSettings.pinState.equals("Y")) {
                    AppSettings.pinPreferenceKey = this.connectWaitTask.preferenceKey;
                    AppSettings.pinCode = this.connectWaitTask.pinCode;
                    SharedPreferences.Editor editor = this.connectWaitTask.hostActivity.getSharedPreferences("PIN", 0).edit();
                    editor.putString(this.connectWaitTask.preferenceKey, this.connectWaitTask.pinCode);
                    editor.apply();
                    this.connectWaitTask.hostActivity.returnToMain();
                } else if (AppSettings.pinState.equals("P")) {
                    this.connectWaitTask.hostActivity.showPinDialog(this.connectWaitTask.preferenceKey);
                } else if (AppSettings.pinState.equals("E") || RDAActivity.retryCount > 10) {
                    this.connectWaitTask.hostActivity.onConnectFail(true);
                } else {
                    this.connectWaitTask.hostActivity.mainHandler.postDelayed(this, 200L);
                }
            } catch (Exception e) {
                this.connectWaitTask.hostActivity.onConnectFail(true);
            }
        } else {
            this.connectWaitTask.hostActivity.mainHandler.postDelayed(this, 200L);
        }
    }
}
