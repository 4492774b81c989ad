/*
 * Waits in 200 ms steps on ConfigurationActivity.handler until AppSettings.isSessionReady is set,
 * then constructs InitLoader with the PIN, zeroes the retry count and schedules PinSaveRunnable on
 * a fresh handler after 500 ms.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

class SettingsConnectRunnable implements Runnable {
    /**
     * Read back by PinSaveRunnable to store the PIN under this MAC.
     */
    final String pin;
    final String macAddress;
    final ConfigurationActivity.SettingsFragment settingsFragment;

    SettingsConnectRunnable(ConfigurationActivity.SettingsFragment settingsFragment,
                            String pin, String macAddress) {
        this.settingsFragment = settingsFragment;
        this.pin = pin;
        this.macAddress = macAddress;
    }

    @Override
    public void run() {
        // wait until the session is ready
        if (AppSettings.isSessionReady) {
            new InitLoader(pin);
            ConfigurationActivity.retryCount = 0;
            ConfigurationActivity.handler = new Handler();
            // check for PIN status
            ConfigurationActivity.handler.postDelayed(new PinSaveRunnable(this), 500);
        } else {
            ConfigurationActivity.handler.postDelayed(this, 200);
        }
    }
}
