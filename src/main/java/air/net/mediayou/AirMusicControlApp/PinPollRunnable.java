/*
 * Checks AppSettings.pinState every 200 ms on the activity's mainHandler after ConnectRunnable
 * starts an attempt. Y accepts the PIN: it becomes the current key and code, it is stored under
 * the MAC in the "PIN" preferences, and the activity moves on through openWifiOrMain. P asks the
 * user for a PIN. E, an exception, or more than 10 counted polls (about 2 s) restores the previous
 * device. Ticks while the session is not ready are not counted.
 */
package air.net.mediayou.AirMusicControlApp;

import android.content.Context;
import android.content.SharedPreferences;

import app2.AppSettings;

class PinPollRunnable implements Runnable {
    final ConnectRunnable connectRun;

    PinPollRunnable(ConnectRunnable connectRnbl) {
        connectRun = connectRnbl;
    }
    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            BroadcastActivity.connectPollCount += 1;
            try {
                if (AppSettings.pinState.equals("Y")) {
                    AppSettings.pinPreferenceKey = connectRun.mac;
                    AppSettings.pinCode = connectRun.pin;
                    SharedPreferences pinPreferences = connectRun.activity.getSharedPreferences("PIN", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pinPreferences.edit();
                    editor.putString(connectRun.mac, connectRun.pin);
                    editor.apply();
                    connectRun.activity.openWifiOrMain();
                } else if (AppSettings.pinState.equals("P")) {
                    connectRun.activity.showPinDialog(connectRun.mac);
                } else if (AppSettings.pinState.equals("E") || BroadcastActivity.connectPollCount > 10) {
                    connectRun.activity.restoreAfterFailure(true);
                } else {
                    connectRun.activity.mainHandler.postDelayed(this, 200);
                }
            } catch (Exception e) {
                connectRun.activity.restoreAfterFailure(true);
            }
        } else {
            connectRun.activity.mainHandler.postDelayed(this, 200);
        }
    }
}
