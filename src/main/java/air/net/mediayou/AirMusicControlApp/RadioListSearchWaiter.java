package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

class RadioListSearchWaiter implements Runnable {

	final SearchSender python;

	RadioListSearchWaiter(SearchSender sender) {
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
