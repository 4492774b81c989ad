/*
 * Runs a foreground service that logs in and then downloads one requested data list into a file,
 * on a worker thread, for each start command. onStartCommand resets the host chain and passes the
 * intent's sync and file extras to performSync. performSync retries itself on fallback hosts when
 * either step fails. The session cookie is shared through AppSettings.playlistPath, and
 * AppSettings.updatingLabel reads Updating until the chain ends with Done.
 */
package air.net.mediayou.AirMusicControlApp.rda;

import air.net.mediayou.AirMusicControlApp.LaunchActivity;
import air.net.mediayou.AirMusicControlApp.R;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app2.AppSettings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoginSyncService extends Service {
    private final LoginSyncServiceBinder binder = new LoginSyncServiceBinder();
    private static class LoginSyncServiceBinder extends Binder {
    }
    /**
     * Static host state used by performSync; onStartCommand resets it to the first host, so each
     * new command restarts the chain from the beginning.
     */
    private static String loginUrl;
    private static String syncUrl;
    private static Boolean fallbackTried;
    /**
     * Every attempt and retry runs on a new thread and carries the same sync suffix and output
     * path.
     */
    private void startSyncThread(String originalSync, String originalFile) {
        Runnable runSync = () -> performSync(originalSync, originalFile);
        Thread syncThread = new Thread(runSync);
        syncThread.start();
    }

    /**
     * Both requests belong to one attempt: a failed login skips the sync request. success is set
     * only after the response has been written to the file, so a failure in either step leads to
     * the fallback in the finally block.
     */
    private void performSync(String originalSync, String originalFile) {
        boolean login = false;
        boolean success = false;
        try {
            URL loginUri = new URL(loginUrl);
            HttpURLConnection httpURLConnection = (HttpURLConnection) loginUri.openConnection();
            // Set HttpURLConnection Properties
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setConnectTimeout(3000);
            httpURLConnection.setReadTimeout(3000);
            httpURLConnection.connect();
            // Post the data
            String dataToPost = "PID=YOUR_PRODUCT_ID&version=" + AppSettings.serverPort;
            DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
            dataOutputStream.write(dataToPost.getBytes());
            dataOutputStream.flush();
            dataOutputStream.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            StringBuilder response = new StringBuilder();
            response.append(reader.readLine());
            String loginResult = response.toString();
            // Only the part before the first @ is checked; a reply with no @ is compared whole
            // against OK.
            String loginStatus = loginResult.split("@")[0];
            if (loginStatus.equals("OK")) {
                login = true;
            }
            // The cookie is stored even when login fails, so the sync request sends whatever
            // header the server last set, possibly null.
            AppSettings.playlistPath = httpURLConnection.getHeaderField("Set-Cookie");

            if (login) {
                URL syncUri = new URL(syncUrl);
                httpURLConnection = (HttpURLConnection) syncUri.openConnection();
                // Set HttpURLConnection Properties
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setRequestProperty("Cookie", AppSettings.playlistPath);
                // The sync request gets eight seconds, against three for the login, since it
                // returns a whole list.
                httpURLConnection.setConnectTimeout(8000);
                httpURLConnection.setReadTimeout(8000);
                httpURLConnection.connect();

                // originalSync is appended directly after tb=RADIO; for example, a sync extra of X
                // sends tb=RADIOX, and a null extra becomes the text null.
                String content = "&os=N9XX_RDA&tb=RADIO" + originalSync + "&lan=" + AppSettings.langCode + "&version=" + AppSettings.serverPort;
                DataOutputStream syncOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                syncOutputStream.write(content.getBytes());
                syncOutputStream.flush();
                syncOutputStream.close();

                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

                StringBuilder content_builder = new StringBuilder();
                String line = null;
                // Lines are joined without separators, so line breaks in the response are dropped
                // from the saved file.
                while ((line = in.readLine()) != null) {
                    content_builder.append(line);
                }
                String data = content_builder.toString();
                // A reply is rejected only when it holds the exact text "status" : "NG" with those
                // spaces; any other reply overwrites the file at originalFile.
                if (!data.contains("\"status\" : \"NG\"")) {
                    FileOutputStream fileOutputStream = new FileOutputStream(originalFile);
                    fileOutputStream.write(data.getBytes());
                    fileOutputStream.close();
                    success = true;
                }
            }
        } catch (Exception ex) {
            // Failure is handled in the finally block
        } finally {
            // This is the same chain as in LoginService: a failure on the first host retries on
            // the second, and a failure there retries on the backup host. The attempt on the
            // backup host ends the chain, and the label then reads Done whether or not that
            // attempt saved the file.
            if(!loginUrl.contains("http://backup2.radio-service.example") && !success){
                loginUrl = "http://data2.radio-sync.example/dsp/dsplogin_N9XX_RDA.php";
                syncUrl = "http://data2.radio-sync.example/dsp/dspSyncGZ_App.php";
                if(!fallbackTried) {
                    startSyncThread(originalSync, originalFile);
                    fallbackTried = true;
                }else{
                    loginUrl = "http://backup2.radio-service.example/dsp/dsplogin_N9XX_RDA.php";
                    syncUrl = "http://backup2.radio-service.example/dsp/dspSyncGZ_App.php";
                    startSyncThread(originalSync, originalFile);
                    fallbackTried = true;
                }
            } else {
                AppSettings.updatingLabel = "Done";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    int notificationId = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Context context = getApplicationContext();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(context, LaunchActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, String.valueOf(notificationId))
                    .setContentTitle(getString(R.string.app_name))
                    .setColor(getResources().getColor(R.color.black))
                    .setSmallIcon(R.drawable.ic_icon)
                    .setContentIntent(contentIntent);

            Notification notification = builder.build();
            if (notificationManager != null) {
                notificationManager.notify(notificationId, notification);
            }
            // On Android O and later the channel uses the same id, 1, as the notification builder,
            // with lights, vibration and sound off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(String.valueOf(notificationId), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }
            // On Android N and later the service runs in the foreground under the same
            // notification id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                startForeground(notificationId, notification);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaves the foreground state and removes its notification as the service is torn down.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int prgFlags, int prgId) {
        super.onStartCommand(intent, prgFlags, prgId);
        try {
            AppSettings.updatingLabel = "Updating";
            fallbackTried = false;
            loginUrl = "http://update.radio-sync.example/dsp/dsplogin_N9XX_RDA.php";
            syncUrl = "http://update.radio-sync.example/dsp/dspSyncGZ_App.php";
            // With a null intent no sync starts and the label stays Updating.
            if (intent != null) {
                String originalFile = intent.getStringExtra("file");
                String originalSync = intent.getStringExtra("sync");
                startSyncThread(originalSync, originalFile);
            }
        } catch (Exception ex) {
        }
        return START_NOT_STICKY;
    }

}
