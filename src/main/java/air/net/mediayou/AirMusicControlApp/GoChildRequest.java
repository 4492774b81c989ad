/*
 * First step of leaving toward the main screen. Once AppSettings.isSessionReady is true, it sends
 * the gochild request with a 30 s timeout and hands itself to GoChildCheck one second later. Its
 * waits run on the activity's uiHandler, so cancelTimers stops them.
 */
package air.net.mediayou.AirMusicControlApp;

import android.os.Handler;

import app2.AppSettings;

class GoChildRequest implements Runnable {
	final LocalActivity activity;
	final boolean exitAfter;
	GoChildRequest(final LocalActivity activity, final boolean exitAfter) {
		this.activity = activity;
		this.exitAfter = exitAfter;
	}

	@Override
	public void run() {
		if (AppSettings.isSessionReady) {
			String url = "http://" + AppSettings.serverAddress + "/gochild?id=1";
			new HttpRequest(url, 30000);
			activity.uiHandler = new Handler();
			activity.uiHandler.postDelayed(new GoChildCheck(this), 1000);
		} else {
			activity.uiHandler.postDelayed(this, 500);
		}
	}
}
