/*
 * Waits in 1 s steps for isSessionReady, then sets actionReady. An INVALID_CMD reply exits the
 * app. If multiRoomIps is non-empty, macAddress is "Y", the region test passes and the SDK is
 * above 21, it calls playAfterDelay with first, second and third. Otherwise it calls waitThenPlay
 * with third, second and an empty string.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Build;

class PlayCommandRunner implements Runnable {
    private final InvalidCmdWaiter waiter;

    PlayCommandRunner(InvalidCmdWaiter waiter) {
        this.waiter = waiter;
    }

    public void run() {
        if (app2.AppSettings.isSessionReady) {
            IRActivity.actionReady = true;
            if (app2.AppSettings.serverResponse.contains("INVALID_CMD")) {
                waiter.activity.exitApp();
            } else if ((app2.AppSettings.multiRoomIps.size() > 0) && (app2.AppSettings.macAddress.equals("Y")) && (!app2.AppSettings.alexaRegion.equals("HUAWEI")) && (Build.VERSION.SDK_INT > 21)) {
                waiter.activity.playAfterDelay(waiter.first, waiter.second, waiter.third);
            } else {
                waiter.activity.waitThenPlay(waiter.third, waiter.second, "");
            }
        } else {
            waiter.activity.mainHandler.postDelayed(this, 1000);
        }
    }
}
