package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

class ServiceStarter {
	ServiceStarter(Activity activity) {
		Intent bridgeService;
		// The port services are chosen when firmwareVersion is at least 20191224 with retryCount 0,
		// or when connectionRetries is 1. Both branches use job id 3388200, so one job replaces
		// the other.
		if ((AppSettings.firmwareVersion >= 20191224 && (AppSettings.retryCount == 0)) || //
				(AppSettings.connectionRetries == 1)) {
			// Use the job scheduler except on HUAWEI devices and API 21
			if (!AppSettings.alexaRegion.equals("HUAWEI") && //
					Build.VERSION.SDK_INT != 21) {
				new JobLauncher(activity, BackgroundPortJobService.class, new PersistableBundle(), 3388200);
				return;
			}

			// On HUAWEI or API 21 the service is started directly with option "start". From API 26
			// it is started as a foreground service.
			bridgeService = new Intent();
			bridgeService.setClass(activity, BackgroundPortService.class);
			bridgeService.putExtra("option", "start");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				activity.startForegroundService(bridgeService);
				return;
			}
		} else {
			if (!AppSettings.alexaRegion.equals("HUAWEI") && //
					Build.VERSION.SDK_INT != 21) {
				new JobLauncher(activity, BackgroundJobService.class, new PersistableBundle(), 3388200);
				return;
			}

			bridgeService = new Intent();
			bridgeService.setClass(activity, BackgroundService.class);
			bridgeService.putExtra("option", "start");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				activity.startForegroundService(bridgeService);
				return;
			}
		}
		// This is reached only below API 26 when no job was scheduled.
		activity.startService(bridgeService);
	}
}
