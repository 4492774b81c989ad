/*
 * Polls every 200 ms on the fragment's delay handler until the session is ready, then sets the
 * ready flag and opens the sender's query.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

class RadioListSearchWaiter implements Runnable {

	final SearchSender sender;

	RadioListSearchWaiter(SearchSender sender) {
		this.sender = sender;
	}

	public void run() {
		if (AppSettings.isSessionReady) {
			RadioListFragment.ready = true;
			sender.fragment.openChildPage(sender.query);

		} else {
			sender.fragment.delayHandler.postDelayed(this, 200);
		}
	}
}
