/*
 * Second step of leaving toward the main screen. It re-posts itself every 500 ms until the session
 * is ready, then either runs the app-exit path or calls returnToList.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

class GoChildCheck implements Runnable {
	private final GoChildRequest request;
	GoChildCheck(final GoChildRequest request) {
		this.request = request;
	}

	@Override
	public void run() {
		if (AppSettings.isSessionReady) {
			if (request.exitAfter) {
				AppSettings.firmwareVersion = 0;
				LocalActivity.exiting = true;
				new AppExitHelper(request.activity.context);
			} else {
				request.activity.returnToList();
			}
		} else {
			request.activity.uiHandler.postDelayed(this, 500);
		}
	}
}
