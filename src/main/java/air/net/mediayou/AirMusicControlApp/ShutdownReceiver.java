/*
 * On any broadcast it receives, creates an AppExitHelper with no activity.
 */
package air.net.mediayou.AirMusicControlApp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShutdownReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        new AppExitHelper(null);
    }
}
