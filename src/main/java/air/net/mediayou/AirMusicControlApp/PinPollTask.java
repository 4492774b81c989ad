/*
 * Polls the shared pin state every 200 ms on the activity's handler after PinWaitTask sends the
 * pin. On Y it stores the pin and opens home, on P it asks for a pin, and on E, timeout or error
 * it restores the connection.
 */
package air.net.mediayou.AirMusicControlApp;

import android.content.SharedPreferences;

import app2.AppSettings;

class PinPollTask implements Runnable {
    final PinWaitTask waitTask;

    PinPollTask(PinWaitTask waitTask) {
        this.waitTask = waitTask;
    }

    @Override
    public void run() {
        if (AppSettings.isSessionReady) {
            // PinWaitTask resets spareCount to 0, so it counts only the ticks seen while the
            // session is ready.
            USBCDUPnPActivity.spareCount++;
            try {
                if (AppSettings.pinState.equals("Y")) {
                    PinWaitTask pinWaitTask = this.waitTask;
                    AppSettings.pinPreferenceKey = pinWaitTask.pinKey;
                    AppSettings.pinCode = pinWaitTask.pinCode;
                    SharedPreferences.Editor spEditor = pinWaitTask.activity.getSharedPreferences("PIN", 0).edit();
                    spEditor.putString(this.waitTask.pinKey, this.waitTask.pinCode);
                    spEditor.apply();
                    this.waitTask.activity.openHome();
                } else if (AppSettings.pinState.equals("P")) {
                    this.waitTask.activity.showPinDialog(this.waitTask.pinKey);
                } else if (AppSettings.pinState.equals("E") || USBCDUPnPActivity.spareCount > 10) {
                    this.waitTask.activity.restoreConnection(true);
                } else {
                    this.waitTask.activity.handler.postDelayed(this, 200);
                }
            } catch (Exception e) {
                this.waitTask.activity.restoreConnection(true);
            }
        } else {
            this.waitTask.activity.handler.postDelayed(this, 200);
        }
    }
}
