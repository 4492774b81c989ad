/*
 * Keeps one process-wide list of open activities so that any screen can close them all or restart
 * the app. getInstance returns a single shared object, created on first use, that holds the list.
 * Screens add themselves on creation, finishAllActivities finishes and forgets them, and
 * restartApp builds on that to start over from LaunchActivity.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.LinkedList;
import java.util.List;

public class AllApplication extends Application {

    private final String appTag                 = "##Application";


    private static AllApplication instance;
    /**
     * Created lazily by addActivity or getActivityCount; entries leave it only through restartApp
     * and finishAllActivities.
     */
    private List<Activity> activityStack;

    public AllApplication() {}

    public static synchronized AllApplication getInstance() {
        if (instance == null) {
            instance = new AllApplication();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        if (activityStack == null) {
            resetActivities();
        }
        activityStack.add(activity);
    }

    public int getActivityCount() {
        if (activityStack == null) {
            resetActivities();
        }
        return activityStack.size();
    }

    public void resetActivities() {
        activityStack = new LinkedList<>();
    }

    public void finishAllActivities() {
        try {
            if (activityStack != null) {
                for (Activity act : activityStack) {
                    if (act != null) {
                        // Notification id 1 is cancelled along with each finished activity.
                        NotificationManager nm = (NotificationManager) act.getSystemService(NOTIFICATION_SERVICE);
                        if (nm != null) {
                            nm.cancel(1);
                        }
                        act.finish();
                        act.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                }
            }
            // Runs even when the list was never created, so later adds start from an empty list.
            resetActivities();
        } catch (Exception ignored) {}
    }

    /**
     * With more than one tracked activity, the newest is taken off the list and used in place of
     * the argument, and all the others are finished. With zero or one tracked, the given activity
     * is used. Example: with [Launch, Main, Alexa], Launch and Main are finished, and Alexa starts
     * ServerShutdownTask and LaunchActivity and then finishes.
     */
    public void restartApp(Activity activity) {
        try {
            if (activityStack.size() > 1) {
                Activity last = activityStack.get(activityStack.size() - 1);
                activityStack.remove(activityStack.size() - 1);
                activity = last;
                finishAllActivities();
            }
            if (activity != null) {
                new ServerShutdownTask(activity);
                Intent intent = new Intent();
                intent.setClass(activity, LaunchActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        } catch (Exception ignored) {}
    }
}
