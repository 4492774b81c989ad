package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

class RadioListPlayUrlSender implements Runnable {

	final RadioListFragment fragment;
	final String stationId, title, streamPath;

	/**
	 * Sends a play request once the session is ready, then schedules a
	 * deferred check for the server's response.
	 */
	RadioListPlayUrlSender(RadioListFragment sender, String id, String name, String url) {
		fragment = sender;
		stationId = id;
		title = name;
		streamPath = url;
	}

	public void run() {
		if (AppSettings.isSessionReady) {
			String apiUrl = "http://" + AppSettings.serverAddress + "/play_url?id=" + stationId;

			new HttpRequest(apiUrl, 30000);
			// Request send. Delay to give some time for server response.
			fragment.delayHandler = new Handler();
			fragment.delayHandler.postDelayed(new PlayReadyWaiter(this), 1000);

		} else {
			fragment.delayHandler.postDelayed(this, 500);
		}
	}
}
