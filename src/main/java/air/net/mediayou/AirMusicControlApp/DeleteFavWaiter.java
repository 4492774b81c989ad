/*
 * Polls every 300 ms on the fragment's delayHandler until the session is ready, then checks hot
 * keys for the deleted item.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

class DeleteFavWaiter implements Runnable {

	final DeleteFavSender sender;

	DeleteFavWaiter(DeleteFavSender sender) {
		this.sender = sender;
	}

	public void run() {
		if (AppSettings.isSessionReady) {
			sender.fragment.checkHotKeys(sender.itemId);

		} else {
			sender.fragment.delayHandler.postDelayed(this, 300);
		}
	}
}
