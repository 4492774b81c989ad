/*
 * Reports whether the device has no active network, showing a short toast when that is so.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Toast;

class NetworkStatusChecker {

    private static boolean networkUnavailable;

    static boolean checkNetworkAndNotify(Activity activity) {
        try {
            networkUnavailable = false;

            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

            // 网络未连接，则显示提示信息
            if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() == null) {
                Toast.makeText(activity, R.string.notice_wifi, Toast.LENGTH_SHORT).show();
                networkUnavailable = true;
            }
        } catch (Exception e) { }

        // True only when a ConnectivityManager exists and reports no active network. A null
        // manager or any exception gives false, because the flag is reset first.
        return networkUnavailable;
    }

}
