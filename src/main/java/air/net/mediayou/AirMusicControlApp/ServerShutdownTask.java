/*
 * Stops the app's background work and tells the connected device to stop, all from the
 * constructor. With an activity, it cancels notification id 1 and every scheduled job, then sends
 * a "stop" option to two services, using startForegroundService on Android 8.0 and later. If a
 * server address is set, it clears the shared session-ready flag and, on a new thread, calls /stop
 * (only below a firmware threshold) and then /exit. It sends multi_stop when more than one
 * multi-room address is stored, and the thread sets the flag back to true when it ends, whatever
 * the outcome.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import app2.AppSettings;

class ServerShutdownTask {
    private String exitTag = "##Exit";
    private String host;

    ServerShutdownTask(Activity activity) {
        try {
            if (activity != null) {
                NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.cancel(1);
                }
                JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // Any exception in this activity part lands in the outer catch, which also skips
                // the server shutdown below.
                scheduler.cancelAll();
                Intent serviceIntent = new Intent();
                serviceIntent.setClass(activity, BackgroundPortService.class);
                serviceIntent.putExtra("option", "stop");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(serviceIntent);
                } else {
                    activity.startService(serviceIntent);
                }
                Intent broadcastIntent = new Intent();
                broadcastIntent.setClass(activity, BackgroundService.class);
                broadcastIntent.putExtra("option", "stop");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activity.startForegroundService(broadcastIntent);
                } else {
                    activity.startService(broadcastIntent);
                }
            }
            String serverAddress = AppSettings.serverAddress;
            if (serverAddress != null) {
                this.host = serverAddress;
                // Cleared before the thread starts, so pollers such as StopRequestScheduler and
                // LocationListFragment.waitForResponse wait until these requests finish.
                AppSettings.isSessionReady = false;
                new Thread() {

                    @Override
                    public void run() {
                        try {
                            // The firmware version is compared numerically. Each request reads
                            // only the first response line and sets a 1 s connect timeout but no
                            // read timeout.
                            if (AppSettings.firmwareVersion < 20170822) {
                                String stopUrl = "http://" + ServerShutdownTask.this.host + "/stop";
                                URL stopEndpoint = new URL(stopUrl);
                                HttpURLConnection stopConn = (HttpURLConnection) stopEndpoint.openConnection();
                                stopConn.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                                stopConn.setConnectTimeout(1000);
                                BufferedReader stopReader = new BufferedReader(new InputStreamReader(stopConn.getInputStream()));
                                stopReader.readLine();
                            }
                            String exitUrl = "http://" + ServerShutdownTask.this.host + "/exit";
                            URL exitEndpoint = new URL(exitUrl);
                            HttpURLConnection exitConn = (HttpURLConnection) exitEndpoint.openConnection();
                            exitConn.setRequestProperty("Authorization", AppSettings.authorizationHeader);
                            exitConn.setConnectTimeout(1000);
                            BufferedReader exitReader = new BufferedReader(new InputStreamReader(exitConn.getInputStream()));
                            exitReader.readLine();
                            // Reached only after /exit answered, because a failed request jumps to
                            // the catch.
                            if (AppSettings.multiRoomIps.size() > 1) {
                                new RemoteCommandSender("multi_stop", "");
                            }
                        } catch (Exception ignored) {
                        } finally {
                            // In finally, so waiting pollers resume even when a request fails or
                            // times out.
                            AppSettings.isSessionReady = true;
                        }
                    }
                }.start();
            }
        } catch (Exception ignored) {
        }
    }
}
