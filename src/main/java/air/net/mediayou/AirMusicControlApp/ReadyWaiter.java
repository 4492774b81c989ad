/*
 * Two runnables chain on the fragment's pollHandler. ReadyWaiter checks isSessionReady every 200
 * ms, then sends the list request for currentUrl and installs a new Handler. ReadyRetry polls from
 * 1 s later, then marks the fragment idle and passes the command to processCommandResponse.
 * pollHandler must be non-null before the first run.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

import android.os.Handler;

	class ReadyWaiter implements Runnable {
		final MusicControlFragment fragment;
		final String command;
	
		ReadyWaiter(MusicControlFragment fragment, String command) {
			this.fragment = fragment;
			this.command = command;
		}
	
		@Override
		public void run() {
			if (AppSettings.isSessionReady) {
				String listUrl = "http://" + AppSettings.serverAddress + "/list_airable?url=" + MusicControlFragment.currentUrl;
				new HttpRequest(listUrl, 120000);
				
				fragment.pollHandler = new Handler();
				fragment.pollHandler.postDelayed(new ReadyRetry(this), 1000);
			} else {
				fragment.pollHandler.postDelayed(this, 200);
			}
		}
	}

	// Ready-state retry
	class ReadyRetry implements Runnable {
		final ReadyWaiter waiter;

		ReadyRetry(ReadyWaiter waiter) {
			this.waiter = waiter;
		}

		@Override
		public void run() {
			if (AppSettings.isSessionReady) {
				MusicControlFragment.isIdle = true;
				waiter.fragment.processCommandResponse(waiter.command);
			} else {
				waiter.fragment.pollHandler.postDelayed(this, 200);
			}
		}
	}
