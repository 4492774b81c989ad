package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

class DeleteFavWaiter implements Runnable {

	final DeleteFavSender python;

	DeleteFavWaiter(DeleteFavSender sender) {
		python = sender;
	}

	public void run() {
		if (AppSettings.isSessionReady) {
			python.fragment.checkHotKeys(python.itemId);

		} else {
			python.fragment.delayHandler.postDelayed(this, 300);
		}
	}
}
