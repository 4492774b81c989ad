package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

class DeleteFavSender implements Runnable {

	final RadioListFragment fragment;
	final String itemId;

	/**
	 * Sends a delete-favourite request once the session is ready, then
	 * schedules a deferred check.
	 */
	DeleteFavSender(RadioListFragment sender, String id) {
		fragment = sender;
		itemId = id;
	}

	public void run() {
		if (AppSettings.isSessionReady) {
			String apiUrl = "http://" + AppSettings.serverAddress + "/delfav?item=" + itemId;

			new HttpRequest(apiUrl, 30000);
			// Request send. Delay to give some time for server response.
			fragment.delayHandler = new Handler();
			fragment.delayHandler.postDelayed(new DeleteFavWaiter(this), 1000);

		} else {
			fragment.delayHandler.postDelayed(this, 300);			
		}
	}
}
