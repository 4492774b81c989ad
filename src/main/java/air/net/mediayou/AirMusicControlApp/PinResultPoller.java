package air.net.mediayou.AirMusicControlApp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Checks AppSettings.pinState every 200 ms. "Y" saves the key and code in the "PIN" preferences and
 * opens home. "P" asks for a PIN. "E", more than 10 ready polls, or any exception restores the
 * saved device.
 */
class PinResultPoller implements Runnable {
    private final PinRequestWaiter waiter;

    PinResultPoller(PinRequestWaiter waiter) {
        this.waiter = waiter;
    }

    public void run() {
        if (app2.AppSettings.isSessionReady) {
            // Counts only polls made while the session is ready; PinRequestWaiter resets it to 0.
            IRActivity.retryCount++;
            //Test server response
            try {
                if (app2.AppSettings.pinState.equals("Y")) {
                    //Set PIN preference
                    app2.AppSettings.pinPreferenceKey = waiter.iKey;
                    app2.AppSettings.pinCode = waiter.iCode;
                    SharedPreferences mPIN = waiter.iActivity.getSharedPreferences("PIN", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mPIN.edit();
                    editor.putString(waiter.iKey, waiter.iCode);
                    editor.apply();
                    waiter.iActivity.openHomeScreen();
                } else if (app2.AppSettings.pinState.equals("P")) {
                    waiter.iActivity.showPinDialog(waiter.iKey);
                } else if ((app2.AppSettings.pinState.equals("E")) || (IRActivity.retryCount > 10)) {
                    //Restore saved device
                    waiter.iActivity.restoreSavedDevice(true);
                } else {
                    waiter.iActivity.mainHandler.postDelayed(this, 200);
                }
            } catch (Exception ignored) {
                //Restore saved device
                waiter.iActivity.restoreSavedDevice(true);
            }
        } else {
            waiter.iActivity.mainHandler.postDelayed(this, 200);
        }
    }
}
