package air.net.mediayou.AirMusicControlApp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.InetAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import app2.AppSettings;
import radio.RadioStandIn;
import web.WebStandIn;

/**
 * The host's part under Robolectric, as Android would do it for the app: the phone is on Wi-Fi
 * with address 127.0.0.1 and has granted the permissions; the stand-in radio runs and discovery
 * is pointed at it; activities and services the app starts are started; the main looper runs.
 */
final class RadioHost {
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Map<Integer, JobService> jobs = new HashMap<>();
    /** The schedule each running job was started from: scheduling the id again replaces the job, as on Android. */
    private static final Map<Integer, JobInfo> jobInfos = new HashMap<>();
    private static ActivityController<? extends Activity> current;
    /** The screens below the shown one, the last started on top (Android's back stack). */
    private static final java.util.Deque<ActivityController<? extends Activity>> below = new java.util.ArrayDeque<>();

    private RadioHost() {
    }

    static void start() throws Exception {
        RadioStandIn.start();
        WebStandIn.start();
        AppSettings.ssdpAddress = RadioStandIn.ADDRESS;
        AppSettings.broadcastAddress = RadioStandIn.ADDRESS;
        services.clear();
        jobs.clear();
        current = null;
        below.clear();
        resetAppSettings();
        AllApplication.getInstance().resetActivities(); // a new start of the app: none of its screens open
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID("HomeNet"); // the shadow adds the quotes Android gives
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    private static Map<java.lang.reflect.Field, Object> appDefaults;

    /**
     * A new start of the app's process: AppSettings' fields get back the values they start with
     * (Robolectric keeps the class, and so its statics, from test to test).
     */
    private static void resetAppSettings() throws Exception {
        boolean first = appDefaults == null;
        if (first) {
            appDefaults = new HashMap<>();
        }
        for (java.lang.reflect.Field field : AppSettings.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!java.lang.reflect.Modifier.isStatic(modifiers) || java.lang.reflect.Modifier.isFinal(modifiers)) {
                continue;
            }
            field.setAccessible(true);
            if (first) {
                appDefaults.put(field, copy(field.get(null)));
            } else {
                field.set(null, copy(appDefaults.get(field)));
            }
        }
    }

    private static Object copy(Object value) throws Exception {
        if (value instanceof org.json.JSONArray) {
            return new org.json.JSONArray(value.toString());
        }
        if (value instanceof java.util.ArrayList) {
            return new java.util.ArrayList<>((java.util.ArrayList<?>) value);
        }
        return value;
    }

    static void stop() {
        for (ServiceController<? extends Service> service : services.values()) {
            try {
                service.destroy();
            } catch (RuntimeException ignored) {
                // a service that fails while stopping is of no interest here
            }
        }
        services.clear();
        for (JobService job : jobs.values()) {
            job.onStopJob(null);
        }
        jobs.clear();
        RadioStandIn.stop();
        WebStandIn.stop();
    }

    /** Starts the app from its launcher, as the home screen does. */
    static Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LaunchActivity.class);
        current = Robolectric.buildActivity(LaunchActivity.class, intent).setup();
        return current.get();
    }

    /**
     * The start path once, as a user goes it: the privacy notice accepted (and the app rated) before, the app
     * launched, the radio picked in the device list; returns the main screen with its menu shown.
     */
    static MainActivity connect() throws InterruptedException {
        RuntimeEnvironment.getApplication().getSharedPreferences("privacy_policy.html", 0).edit().putBoolean("check", true).commit();
        // rated before: the main screen does not ask at random (one start in five) for a rating
        RuntimeEnvironment.getApplication().getSharedPreferences("rank", 0).edit().putBoolean("ranked", true).commit();
        launch();
        Activity devices = runUntilShown(DeviceActivity.class, 60);
        shadowOf((android.widget.ListView) devices.findViewById(R.id.lv)).performItemClick(0);
        Activity main = runUntil(() -> current() instanceof MainActivity && screen(current()).contains("Internet Radio"), 40);
        if (!(main instanceof MainActivity)) {
            throw new AssertionError("not connected: " + screen(main));
        }
        runUntil(() -> MainActivity.isReady, 10); // the screen's gate open: taps are taken
        return (MainActivity) main;
    }

    static Activity current() {
        return current.get();
    }

    /**
     * Lets the app run (main looper, 100 ms steps of its clock, the network in real time) until
     * the condition holds or the app's clock has run the given seconds; returns the screen shown.
     */
    static Activity runUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int step = 0; step < seconds * 10 && !condition.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            startWhatTheAppStarted();
            Thread.sleep(15);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return current();
    }

    /** Runs until the given screen shows. */
    static Activity runUntilShown(Class<? extends Activity> screen, int seconds) throws InterruptedException {
        return runUntil(() -> screen.isInstance(current()), seconds);
    }

    /** Android refuses a foreground service whose notification has no small icon. */
    private static void refuseForegroundWithoutIcon(Service service) {
        android.app.Notification shown = shadowOf(service).getLastForegroundNotification();
        if (shown != null && shown.getSmallIcon() == null) {
            throw new IllegalArgumentException("Invalid notification (no valid small icon): " + service.getClass().getName());
        }
    }

    @SuppressWarnings("unchecked")
    private static void startWhatTheAppStarted() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            ServiceController<? extends Service> service = services.get(component.getClassName());
            try {
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()), intent).create();
                    services.put(component.getClassName(), service);
                    refuseForegroundWithoutIcon(service.get());
                }
                service.withIntent(intent).startCommand(0, 1);
                refuseForegroundWithoutIcon(service.get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo info : scheduler.getAllPendingJobs()) {
            if (!jobs.containsKey(info.getId()) || jobInfos.get(info.getId()) != info) {
                try {
                    if (jobs.containsKey(info.getId())) {
                        jobs.get(info.getId()).onStopJob(null);
                    }
                    JobService job = Robolectric.buildService((Class<? extends JobService>) Class.forName(info.getService().getClassName())).create().get();
                    jobs.put(info.getId(), job);
                    jobInfos.put(info.getId(), info);
                    job.onStartJob(new JobParameters(null, null, info.getId(), info.getExtras(), null, null, 0, false, false, false, null, null, null));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        jobs.keySet().removeIf(id -> {
            boolean cancelled = scheduler.getPendingJob(id) == null;
            if (cancelled) {
                jobs.get(id).onStopJob(null);
            }
            return cancelled;
        });
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                continue; // an outside screen (system settings): Android shows it, the app stays
            }
            try {
                Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                ActivityController<? extends Activity> previous = current;
                current = Robolectric.buildActivity(screen, intent).setup();
                if (previous != null && previous.get().isFinishing()) {
                    previous.pause().stop().destroy();
                } else if (previous != null) {
                    below.push(previous);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // The shown screen finished without starting another: the one below comes back (onRestart, onStart, onResume).
        while (current != null && current.get().isFinishing() && !below.isEmpty()) {
            ActivityController<? extends Activity> back = below.pop();
            current.pause().stop().destroy();
            current = back;
            if (!back.get().isFinishing()) {
                back.pause().stop().restart().resume();
            }
        }
    }

    /** What the screen shows: its class and the texts of its visible views, in layout order. */
    static String screen(Activity activity) {
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName()).append(":");
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
