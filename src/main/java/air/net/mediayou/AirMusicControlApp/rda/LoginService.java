/*
 * Runs a foreground service that logs in to a sync server on a worker thread, falls back through
 * two other hosts when a login fails, and then starts UpdateService for a full or partial data
 * update. onCreate sets the first URLs and reads the last sync time, and onStartCommand starts the
 * login thread. performLogin posts its final result through LoginHandler to the handler's thread.
 * There the server timestamp is stored, and startUpdateService compares it with the last sync
 * time. State is shared through static fields and AppSettings, including the session cookie that
 * UpdateService later sends.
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
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import app2.AppSettings;
import app2.Placeholders;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoginService extends Service {
    private LoginServiceBinder binder = new LoginServiceBinder();
    /**
     * The handler is created with the service, so messages from the login thread are handled on
     * the thread that created the service.
     */
    private final Handler handler = new LoginHandler(this);
    /**
     * Static fallback state: loginUrl is the host tried next, and fallbackTried records whether
     * the first fallback has been used. Only onCreate resets them, so later start commands on a
     * running service continue from the current host.
     */
    private static String loginUrl;
    private static Boolean fallbackTried;
    private static class LoginServiceBinder extends Binder {
    }

    /**
     * Holds the service only weakly, so a pending message does not keep a destroyed service alive;
     * if the service has been collected, the result is dropped.
     */
    private static class LoginHandler extends Handler {
        private final WeakReference<LoginService> serviceRef;

        LoginHandler(LoginService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final LoginService service = this.serviceRef.get();

            if (service != null) {
                try {
                    // The result has the form status@timestamp. For example, "OK@T" gives status
                    // OK and timestamp T, while a reply without @ leaves the status empty and ends
                    // in Error.
                    String result = msg.getData().getString("result", "");
                    String status = "";
                    String datetime = "";
                    if (result.contains("@")) {
                        String[] responseData = result.split("@");
                        status = responseData[0];
                        datetime = responseData.length > 1 ? responseData[1] : "";
                    }
                    // The timestamp is stored even when the status is not OK; startUpdateService
                    // and UpdateService both read it from AppSettings.coverArtPath.
                    if (!datetime.equals("")) {
                        AppSettings.coverArtPath = datetime;
                    }
                    if (status.equals("OK") && !AppSettings.coverArtPath.equals("")) {
                        service.startUpdateService();
                    } else {
                        AppSettings.updatingLabel = "Error";
                    }
                } catch (Exception ex) {
                    AppSettings.updatingLabel = "Error";
                }
            }
        }
    }

    /**
     * Each attempt, including every fallback retry, runs on a new thread so the network call stays
     * off the handler's thread.
     */
    private void startLoginThread() {
        Runnable runLogin = this::performLogin;
        Thread loginThread = new Thread(runLogin);
        loginThread.start();
    }

    /**
     * Time of the last completed update, read from the sync preferences in onCreate; UpdateService
     * writes the value this takes on the next creation.
     */
    private static String lastSyncTime;

    /**
     * Chooses a full update when the server timestamp is later than lastSyncTime or any of the six
     * local files is missing, and otherwise fetches only the top and highlight lists. Both strings
     * must be in the yyyy-mm-dd hh:mm:ss form that Timestamp.valueOf parses; a malformed one
     * throws and the label becomes Error.
     */
    private void startUpdateService() {
        try {
            java.sql.Timestamp imageTime = java.sql.Timestamp.valueOf(lastSyncTime);
            java.sql.Timestamp coverTime = java.sql.Timestamp.valueOf(AppSettings.coverArtPath);
            Intent updateIntent = new Intent();
            updateIntent.setClass(this, UpdateService.class);
            if (coverTime.after(imageTime)) {
                //Full update
            } else if (!AppSettings.imageDir.exists() || !AppSettings.downloadDir.exists() || !AppSettings.thumbDir.exists() || !AppSettings.dataDir.exists() || !AppSettings.tempDir.exists() || !AppSettings.exportDir.exists()) {
                //Full update
            } else {
                //Only the top and highlight lists
                updateIntent.putExtra("option", "highlight");
            }
            // An intent without the option extra makes UpdateService fetch all six lists.
            startService(updateIntent);
        } catch (Exception ex) {
            AppSettings.updatingLabel = "Error";
        }
    }

    /**
     * Sends one login request and reports its first response line. result starts as Error@NG, so
     * an exception on the last host still reaches the handler as an error.
     */
    private void performLogin() {
        boolean success = false;
        String result = "Error@NG";

        try {
            URL url = new URL(loginUrl);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            // Set HttpURLConnection Properties
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setUseCaches(false);
            // Three-second limits keep an unreachable host from holding up the fallback for long.
            httpURLConnection.setConnectTimeout(3000);
            httpURLConnection.setReadTimeout(3000);
            httpURLConnection.connect();
            // Post the data
            String content = "PID=YOUR_PRODUCT_ID&version=" + AppSettings.serverPort;
            DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
            dataOutputStream.write(content.getBytes());
            dataOutputStream.flush();
            dataOutputStream.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            StringBuilder response = new StringBuilder();
            // Only the first line is read; an empty body appends the text null, which fails the
            // OK@ check.
            response.append(reader.readLine());
            result = response.toString();
            if(result.contains("OK@")){
                // The session cookie is kept in AppSettings.playlistPath, which UpdateService
                // sends back as its Cookie header.
                AppSettings.playlistPath = httpURLConnection.getHeaderField("Set-Cookie");
                success = true;
            }
        } catch (Exception ex) {
            // Failure is handled in the finally block
        } finally {
            // After a failure on the first host, loginUrl and the sync URL move to the second host
            // and one retry starts. After a failure there, fallbackTried is already true, so both
            // move to the backup host for a last retry. A success, or any attempt on the backup
            // host, goes to the handler instead, which ends the chain.
            if(!loginUrl.contains("http://backup2.radio-service.example") && !success){
                loginUrl = "http://data2.radio-sync.example/dsp/dsplogin_N9XX_RDA.php";
                // Placeholders.syncUrl follows the login host, because UpdateService posts to it
                // with the cookie this host set.
                Placeholders.syncUrl = "http://data2.radio-sync.example/dsp/dspSyncGZ_App.php";
                if(!fallbackTried) {
                    startLoginThread();
                    fallbackTried = true;
                }else{
                    loginUrl = "http://backup2.radio-service.example/dsp/dsplogin_N9XX_RDA.php";
                    Placeholders.syncUrl = "http://backup2.radio-service.example/dsp/dspSyncGZ_App.php";
                    startLoginThread();
                    fallbackTried = true;
                }
            } else {
                Bundle b = new Bundle();
                b.putString("result", result);
                Message msg = new Message();
                msg.setData(b);
                handler.sendMessage(msg);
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
            fallbackTried = false;
            loginUrl = "http://update.radio-sync.example/dsp/dsplogin_N9XX_RDA.php";
            Placeholders.syncUrl = "http://update.radio-sync.example/dsp/dspSyncGZ_App.php";
            SharedPreferences syncPrefs = getSharedPreferences("sync", MODE_PRIVATE);
            lastSyncTime = syncPrefs.getString("datetime", "2020-03-03 00:00:00");
            Context context = getApplicationContext();
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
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
            // On Android O and later the channel is created with id 1, matching the id given to
            // the builder, with lights, vibration and sound turned off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(String.valueOf(notificationId), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }
            // On Android N and later the service runs in the foreground, reusing the same
            // notification id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                startForeground(notificationId, notification);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int prgFlags, int prgId) {
        super.onStartCommand(intent, prgFlags, prgId);
        // The label shows progress; the handler or startUpdateService may later replace it with
        // Error, and UpdateService sets its own result.
        AppSettings.updatingLabel = "Updating";
        startLoginThread();
        return START_NOT_STICKY;
    }
}
