package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

/**
 * Waits until the session is ready and a server response is present, then
 * opens the station.
 */

class PlayReadyWaiter implements Runnable {

	final RadioListPlayUrlSender sender;

	PlayReadyWaiter(RadioListPlayUrlSender sender) {
		this.sender = sender;
	}

	public void run() {
		if (AppSettings.isSessionReady && !AppSettings.serverResponse.equals("")) {
			sender.fragment.openStationUrl(sender.stationId, sender.title, sender.streamPath);

		} else {
			sender.fragment.delayHandler.postDelayed(this, 200);
		}
	}
}
