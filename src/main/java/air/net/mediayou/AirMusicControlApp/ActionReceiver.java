/*
 * Opens LaunchActivity whenever any broadcast reaches this receiver, whatever the intent carries.
 */
package air.net.mediayou.AirMusicControlApp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent i = new Intent(context, LaunchActivity.class);
        // Starting an activity from a receiver's context requires a new task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

}
