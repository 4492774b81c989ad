package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

/**
 * Waits until the session is ready and a server response is present, then
 * opens the station.
 */

class PlayReadyWaiter implements Runnable {

	final RadioListPlayUrlSender python;

	PlayReadyWaiter(RadioListPlayUrlSender sender) {
		python = sender;
	}

	public void run() {
		if (AppSettings.isSessionReady && !AppSettings.serverResponse.equals("")) {
			python.fragment.openStationUrl(python.stationId, python.title, python.streamPath);

		} else {
			python.fragment.delayHandler.postDelayed(this, 200);
		}
	}
}
