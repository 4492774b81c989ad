/*
 * Schedules one non-persisted job for the given service class, at least 100 ms out and only with a
 * network connection, carrying the bundle as extras; any failure, including a missing scheduler
 * service, is swallowed.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

class JobLauncher {
	String tag = "##JobSchedulerStart";

	JobLauncher(Activity activity, Class<?> jobClass, PersistableBundle bundle, int jobId) {
		try {
			// Job Config
			JobScheduler jobScheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			ComponentName component = new ComponentName(activity, jobClass);

			// Job Info
			final JobInfo info = new JobInfo.Builder(jobId, component)
					.setMinimumLatency(100L)
					.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
					.setPersisted(false)
					.setBackoffCriteria(500L, 0)
					.setExtras(bundle)
					.build();

			// Scheduling with an id already in use replaces that job.
			jobScheduler.schedule(info);
		} catch (Exception e) {
		}
	}
}
