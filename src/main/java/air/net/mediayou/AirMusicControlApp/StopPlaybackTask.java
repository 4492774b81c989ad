/*
 * Stops playback for LocalListActivity.goHome once AppSettings.isSessionReady is true, rechecking
 * every 500 ms on the activity's shared handler until then. It issues a StopRequestScheduler and
 * stops local playback, also stops MultiRoomService when multi-room addresses exist, and then
 * passes control to ReturnHomeTask after 100 ms.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import app2.AppSettings;

class StopPlaybackTask implements Runnable {

    final boolean returnHome;// 홈 이동 여부
    final LocalListActivity listActivity;
    StopPlaybackTask(LocalListActivity a_localactivity, boolean b_gohome) {
        listActivity= a_localactivity;
        returnHome=b_gohome;
    }

    public void run() {
        if (AppSettings.isSessionReady) {
            new StopRequestScheduler();
            // With alexaRegion "HUAWEI", or on API level 21 exactly, LocalService gets a stop
            // intent; on other platforms the job with the fixed id is cancelled through
            // JobScheduler instead.
            if (AppSettings.alexaRegion.equals("HUAWEI") || (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) ) {
                Intent intent = new Intent();
                intent.setClass(listActivity.activity, LocalService.class);
                intent.putExtra("option", "stop");
                listActivity.startService(intent);
            } else {
                ((JobScheduler) listActivity.activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(3388005);
            }
            // When multiRoomIps is non-empty, MultiRoomService is stopped as well.
            if (AppSettings.multiRoomIps.size() > 0) {
                Intent intent = new Intent();
                intent.setClass(listActivity.activity, MultiRoomService.class);
                intent.putExtra("option", "stop");
                listActivity.startService(intent);
            }

            // A fresh handler replaces the activity's field, so cancelTimers can still remove the
            // queued ReturnHomeTask.
            listActivity.handler = new Handler();
            listActivity.handler.postDelayed(new ReturnHomeTask(this), 100);
        } else {
            listActivity.handler.postDelayed(this, 500);
        }
    }

}
