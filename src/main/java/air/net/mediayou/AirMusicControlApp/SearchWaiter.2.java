package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

class SearchWaiter implements Runnable {

	final SearchSender python;

	SearchWaiter(SearchSender sender) {
		python = sender;
	}

	public void run() {
		if (AppSettings.isSessionReady) {
			RadioListFragment.ready = true;
			python.fragment.openChildPage(python.query);

		} else {
			python.fragment.delayHandler.postDelayed(this, 200);
		}
	}
}
