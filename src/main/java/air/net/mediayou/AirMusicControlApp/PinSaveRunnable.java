/*
 * Checks the PIN result of a device switch started from the settings screen, acting on
 * AppSettings.pinState once the session is ready. Y stores the PIN in AppSettings and in the PIN
 * preferences under the device MAC, then opens WifiActivity or MainActivity and finishes the
 * screen; P asks for a new PIN; E or too many checks restore the previous device.
 */
package air.net.mediayou.AirMusicControlApp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app2.AppSettings;

class PinSaveRunnable implements Runnable {
    /**
     * Supplies the MAC, PIN and fragment of the connection attempt being checked.
     */
    final SettingsConnectRunnable connectRunnable;

    PinSaveRunnable(SettingsConnectRunnable connectRunnable) {
        this.connectRunnable = connectRunnable;
    }

    @Override
    public void run() {
        // check for PIN status
        if (AppSettings.isSessionReady) {
            // Counted only on ready checks after SettingsConnectRunnable set it to 0, so the 11th
            // ready check with no Y, P or E gives up. Y and P are tested first, so they still win
            // on that check.
            ConfigurationActivity.retryCount++;
            try {
                if (AppSettings.pinState.equals("Y")) {
                    AppSettings.pinPreferenceKey = connectRunnable.macAddress;
                    AppSettings.pinCode = connectRunnable.pin;
                    // Remember the valid PIN for this device
                    SharedPreferences getPin =
                            connectRunnable.settingsFragment.activity.
                                    getSharedPreferences("PIN", Context.MODE_PRIVATE);
                    SharedPreferences.Editor pin =
                            getPin.edit();
                    pin.putString(connectRunnable.macAddress, connectRunnable.pin);
                    // apply writes in the background; confirmDeviceChoice reads this PIN the next
                    // time the same MAC is chosen.
                    pin.apply();
                    Intent intent = new Intent();
                    // PIN is verified and valid, move to the next activity
                    intent.setClass(connectRunnable.settingsFragment.activity, AppSettings.isLoggedIn ?
                            WifiActivity.class :
                            MainActivity.class);
                    connectRunnable.settingsFragment.startActivity(intent);
                    connectRunnable.
                            settingsFragment.activity.finish();
                    connectRunnable.settingsFragment.activity.
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else if (AppSettings.pinState.equals("P")) {
                    // Show the invalid PIN dialog to enter a valid PIN to connect
                    connectRunnable.settingsFragment.showPinDialog(connectRunnable.macAddress);
                } else if (AppSettings.pinState.equals("E")
                        || ConfigurationActivity.retryCount > 10) {
                    // Thrown so the catch below performs the restore for both the E state and the
                    // retry limit.
                    throw new Exception();
                } else {
                    // check for the PIN status again
                    ConfigurationActivity.handler.postDelayed(this, 200);
                }
            } catch (Exception ignored) {
                // recreate the original selected device if exists
                connectRunnable.settingsFragment.restoreOriginalDevice(true);
            }
        } else {
            ConfigurationActivity.handler.postDelayed(this, 200);
        }
    }
}
