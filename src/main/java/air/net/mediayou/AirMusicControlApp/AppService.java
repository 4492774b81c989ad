/*
 * Keeps a media-style notification for the app, titled with the "path" extra that each start
 * command carries. onCreate posts a placeholder under id 1 and, on Android N and later, makes the
 * service a foreground service. Each onStartCommand stores the extras in the static path field,
 * then either rebuilds the notification through showNotification or stops everything through
 * shutdownService. Both helpers read path, so it is always set before either runs. A "quit" path
 * also resets AppSettings.firmwareVersion when act names LocalListActivity, and constructs an
 * AppExitHelper.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

import app2.AppSettings;

public class AppService extends Service {


    private NotificationManager notificationManager;
    int notificationId;
    /**
     * Holds the last "path" extra, or "" when it is absent. It is the notification title and
     * channel description, and shutdownService tests it to decide whether to clear serverAddress.
     */
    private static String path;

    private final LocalBinder binder = new LocalBinder();

    private Intent intent;
    private Context context;

    /**
     * Has no methods, so binding succeeds but gives clients nothing to call.
     */
    private static class LocalBinder extends Binder {
    }

    private void showNotification() {

        try {

            NotificationCompat.Builder notifyBuilder;

            Intent launchIntent = new Intent(context, LaunchActivity.class);
            // Both pending intents use request code 1 but target different activities, so they
            // stay distinct. FLAG_CANCEL_CURRENT replaces an earlier pending intent for the same
            // target.
            PendingIntent launchPendingIntent = PendingIntent.getActivity(context, 1, launchIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent exitIntent = new Intent(context, MainActivity.class);
            // The quit action opens MainActivity with option=exit instead of calling this service.
            exitIntent.putExtra("option", "exit");
            PendingIntent exitPendingIntent = PendingIntent.getActivity(context, 1, exitIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // On Android O and later a channel must exist for id "1", which the builder below
            // uses. Re-creating it with the same id only updates its name and description, so
            // repeated calls are harmless. A null sound plus disabled lights and vibration keep
            // updates silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(String.valueOf(1),
                        getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(path);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
            }

            // The session token is needed only so MediaStyle can attach to a session.
            MediaSessionCompat mediaSession = new MediaSessionCompat(context,
                    getResources().getString(R.string.app_name),
                    new ComponentName(getApplication(), Intent.ACTION_MEDIA_BUTTON),null);

            // setShowActionsInCompactView(0,1) refers to the two addAction calls in order: 0 is
            // the app-name launch action and 1 is quit.
            notifyBuilder = new NotificationCompat.Builder(context,String.valueOf(1))
                    .setContentTitle(path)
                    .setColor(getResources().getColor(R.color.black))
                    .setSmallIcon(R.drawable.ic_icon)
                    .setContentIntent(launchPendingIntent)
                    .addAction(R.drawable.ic_radio, getResources().getString(R.string.app_name), launchPendingIntent)
                    .addAction(R.drawable.ic_exit_to_app, getResources().getString(R.string.quit), exitPendingIntent)
                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                            .setMediaSession(mediaSession.getSessionToken())
                            .setShowActionsInCompactView(0,1));

            notifyBuilder.setOngoing(false);
            Notification notification = notifyBuilder.build();

            // Posting under id 1, the same id onCreate used, replaces the placeholder instead of
            // adding a second notification.
            notificationManager.notify(1, notification);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                startForeground(1, notification);
        } catch (Exception e) {//ignored
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {

            context = getApplicationContext();

            Notification notification;

            NotificationCompat.Builder notifyBuilder;

            notificationId = 1;
            intent = new Intent();

            context = getApplicationContext();

            path = "";

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Intent launchIntent = new Intent(context, LaunchActivity.class);
            PendingIntent launchPendingIntent = PendingIntent.getActivity(context, notificationId, launchIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            notifyBuilder = new NotificationCompat.Builder(this,String.valueOf(notificationId))
                    .setContentTitle(getString(R.string.app_name))
                    .setColor(getResources().getColor(R.color.black))
                    .setSmallIcon(R.drawable.ic_icon)
                    .setContentIntent(launchPendingIntent);
            notification = notifyBuilder.build();

            // path is still "" here, so this placeholder is titled with the app name until the
            // first start command arrives.
            if (notificationManager != null)
                notificationManager.notify(notificationId, notification);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(String.valueOf(notificationId),
                        getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);

                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }

            // startForeground is only called on Android N and later; on older versions the
            // notification is just posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                startForeground(notificationId, notification);


        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the foreground notification.
        stopForeground(true);
        stopSelf();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);


            try {

                String act = "";

                this.intent = intent;

                // A null intent is ignored, so path and the notification stay unchanged.
                if (intent != null) {
                    act = this.intent.getStringExtra("act");
                    path = this.intent.getStringExtra("path");
                    if (path == null) path = "";

                    // "quit" and "clear" shut the service down; any other value, including "",
                    // refreshes the notification. For example, path "abc" gives a notification
                    // titled "abc".
                    switch (path) {
                         case "quit":
                        case "clear":
                            shutdownService();
                             break;
                         default:
                             showNotification();
                             break;
                     }

                     // This runs after shutdownService, so path is still "quit" there. The
                     // firmwareVersion reset happens only when act contains "LocalListActivity"; a
                     // null act is first turned into "".
                     if (path.equals("quit")) {
                        if (act == null) act = "";
                        if (act.contains("LocalListActivity")) {
                            AppSettings.firmwareVersion = 0;
                        }
                        new AppExitHelper(null);
                    }

                }
            } catch (Exception ignored) {}

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;

    }

    private void shutdownService() {

        try {
            JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            // Cancels every job this app has scheduled, not only the ones linked to this service.
            jobScheduler.cancelAll();

            if (!path.equals("quit")) AppSettings.serverAddress = null; // on quit the exit helper sends /exit there first, then clears it

            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                // Id 1 matches the id used by both onCreate and showNotification.
                notificationManager.cancel(1);
            }

            stopForeground(true);
            stopSelf();
        } catch (Exception ignored){}

    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

}
