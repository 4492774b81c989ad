package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

class SearchSender implements Runnable {

	final RadioListFragment fragment;
	final String query;

	/**
	 * Sends a station search request once the session is ready, then
	 * schedules a deferred check.
	 */
	SearchSender(RadioListFragment sender, String str) {
		fragment = sender;
		query = str;
	}

	public void run() {
		if (AppSettings.isSessionReady) {
			String str = query.replace(" ", "@SPACE@");
			String apiUrl = "http://" + AppSettings.serverAddress + "/searchstn?str=" + str;

			new HttpRequest(apiUrl, 60000);
			// Request send. Delay to give some time for server response.
			fragment.delayHandler = new Handler();
			fragment.delayHandler.postDelayed(new RadioListSearchWaiter(this), 1000);

		} else {
			fragment.delayHandler.postDelayed(this, 200);
		}
	}
}
