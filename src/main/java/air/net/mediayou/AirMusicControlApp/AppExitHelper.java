/*
 * Shuts the app down in a fixed chain that always ends in exitApp, because every step swallows its
 * own failures and hands over to the next. The constructor either starts a worker thread that
 * sends stop and exit requests to the known server address and then calls startCacheCleanup, or
 * calls startCacheCleanup directly. Cleanup either deletes old files on a HandlerThread, whose
 * finished message makes onCleanupDone post to exitHandler, or posts to exitHandler at once.
 * exitApp then cancels the notification and all jobs, tells both background services to stop,
 * finishes the activities, clears shared AppSettings fields and kills the process.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import app2.AppSettings;

/**
 * Shuts the app down: notifies the server, optionally cleans old cache and
 * log files, stops the background services and kills the process.
 */

class AppExitHelper {

	/**
	 * Deletes cache files older than a day and log files older than a week.
	 */
	private final Runnable cacheCleanTask = new Runnable() {
		// Runs on the cleaner thread; the finally block always messages cacheHandler, so
		// onCleanupDone runs even if listing or deleting throws.
		public void run() {
			try {
				long now = System.currentTimeMillis();
				// 86400 * 1000 = 86,400,000 ms, which fits in an int before it is widened to long.
				long expiry = 86400 * 1000; // 24 hours.

				File[] fileList = AppSettings.cacheDir.listFiles();
				if (fileList != null)
					for (File file : fileList) {
						// Only files strictly older than the limit are deleted; a file modified
						// exactly 24 hours ago stays.
						if (now - file.lastModified() > expiry) {
							file.delete();
						}
					}

				// 86,400,000 * 7 = 604,800,000 ms, computed on the long.
				expiry *= 7; // In a week.
				File[] logList = AppSettings.logDir.listFiles();

				if (logList != null)
					for (File file : logList) {
						if (now - file.lastModified() > expiry) {
							file.delete();
						}
					}
			} catch (Exception e) {
			} finally {
				// The message content is ignored; cacheHandler was set before this task was
				// posted, so it is non-null here.
				cacheHandler.sendMessage(new Message());
			}
		}
	};
	/**
	 * Call the main thread to exit when all is done.
	 */
	private final Handler exitHandler;
	/**
	 * Bound to the cleaner thread's looper; stays null unless startCacheCleanup takes the cleanup
	 * branch.
	 */
	private Handler cacheHandler;
	private final Activity activity;

	AppExitHelper(Activity context) {
		activity = context;
		// Bound to the looper of the thread that builds the helper, which is where exitApp later
		// runs; that thread must have a Looper.
		exitHandler = new Handler(message -> onExitMessage(message));

		// The network requests run off the constructing thread, and stopServer continues the chain
		// from its finally block.
		if (AppSettings.serverAddress != null) {
			new Thread(() -> stopServer()).start();
		} else {
			startCacheCleanup();
		}
	}

	/**
	 * Cleans old files on a background thread if enabled, otherwise asks the
	 * main thread to exit right away.
	 */
	private void startCacheCleanup() {
		// Only a retryCount of exactly 1 cleans files; any other value exits without deleting
		// anything.
		if (AppSettings.retryCount == 1) {
			HandlerThread cleanerThread = new HandlerThread("ClearCache");
			cleanerThread.start();
			cacheHandler = new Handler(cleanerThread.getLooper(),
					message -> onCleanupDone(cleanerThread, message));
			cacheHandler.post(cacheCleanTask);
		} else {
			// The message carries nothing; onExitMessage ignores it.
			exitHandler.sendMessage(new Message()); // Call the main thread to
													// exit.
		}
	}

	/**
	 * With a null activity, every system step is skipped, but the static reset and process kill
	 * below still run.
	 */
	private void exitApp() {
		try {
			if (activity != null) {
				NotificationManager notificationManager = (NotificationManager) activity
						.getSystemService(Context.NOTIFICATION_SERVICE);
				if (null != notificationManager) {
					notificationManager.cancel(1);
				}

				JobScheduler jobScheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
				// An exception at any step in this block aborts the rest of the block, but the
				// catch lets the reset and kill continue.
				jobScheduler.cancelAll();

				Intent intent = new Intent();
				intent.setClass(activity, BackgroundPortService.class);
				intent.putExtra("option", "stop");
				// From API 26 a service started while the app may be in the background has to be
				// started as a foreground service.
				if (Build.VERSION.SDK_INT >= 26) {
					activity.startForegroundService(intent);
				} else {
					activity.startService(intent);
				}

				intent = new Intent();
				intent.setClass(activity, BackgroundService.class);
				intent.putExtra("option", "stop");
				if (Build.VERSION.SDK_INT >= 26) {
					activity.startForegroundService(intent);
				} else {
					activity.startService(intent);
				}

				AllApplication.getInstance().finishAllActivities();
				activity.finish();
				activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		} catch (Exception ignored) {
		}

		AppSettings.errorMessage = null;
		AppSettings.streamUrl = null;
		AppSettings.serverAddress = null;
		// Kills this process; nothing after this line runs.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * After clean, send exit message and quit thread.
	 * 
	 * @param cleanerThread Cleaner thread instance.
	 * @param msg Message
	 * @return True.
	 */
	private boolean onCleanupDone(HandlerThread cleanerThread, Message msg) {
		// The what value is set, but onExitMessage ignores the message content.
		Message mess = exitHandler.obtainMessage();
		mess.what = -1;
		exitHandler.sendMessage(mess);
		// The exit message is already queued on exitHandler, so quitting only stops the cleaner
		// thread's looper.
		cleanerThread.quit();
		return true;
	}

	private boolean onExitMessage(Message message) {
		exitApp();
		return true;
	}

	private void stopServer() {
		try {
			if (AppSettings.serverAddress != null) {
				// Firmware values below this threshold get an extra /stop request before /exit.
				if (AppSettings.firmwareVersion < 20170822) {
					String stopUrl = "http://" + AppSettings.serverAddress + "/stop";
					HttpURLConnection stopConnection = (HttpURLConnection) new URL(stopUrl).openConnection();
					stopConnection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
					stopConnection.setConnectTimeout(1000);
					stopConnection.setReadTimeout(1000);
					// Reading one line sends the request and waits at most the 1 s read timeout
					// for a reply.
					BufferedReader stopReader = new BufferedReader(new InputStreamReader(stopConnection.getInputStream()));
					stopReader.readLine();
				}

				String sendUrl = "http://" + AppSettings.serverAddress + "/exit";
				HttpURLConnection exitConnection = (HttpURLConnection) new URL(sendUrl).openConnection();
				exitConnection.setRequestProperty("Authorization", AppSettings.authorizationHeader);
				// Only the read timeout is set here; getInputStream below sends the request, and
				// the reply body is not read.
				exitConnection.setReadTimeout(1000);
				new BufferedReader(new InputStreamReader(exitConnection.getInputStream()));
			}

			// More than one multi-room address means the other devices also get a stop command.
			if (AppSettings.multiRoomIps.size() > 1) {
				new RemoteCommandSender("multi_stop", "");
			}
		} catch (Exception ignored) {
		} finally {
			startCacheCleanup(); // Continue next tasks.
		}
	}


}
