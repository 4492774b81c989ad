/*
 * Finishes a stop started by StopPlaybackTask: once the session is ready it restores idle, hides
 * the overlay and player bar, sets artworkUrl to "N", and sends gochild for a home request. Until
 * then it reposts every 500 ms.
 */
package air.net.mediayou.AirMusicControlApp;

import android.view.View;

import app2.AppSettings;

class ReturnHomeTask implements Runnable {

	final StopPlaybackTask parent;

	ReturnHomeTask(StopPlaybackTask stopPlaybackTask) {
		parent = stopPlaybackTask;
	}

	public void run() {
		if (AppSettings.isSessionReady) {

			LocalListActivity.idle = true;
			parent.listActivity.loadingLayout.setVisibility(View.GONE);
			parent.listActivity.playerLayout.setVisibility(View.GONE);

			AppSettings.artworkUrl = "N";

			// 홈 이동이면 gochild 요청
			if (parent.returnHome) parent.listActivity.sendGoChild();
		} else {
			parent.listActivity.handler.postDelayed(this, 500);
		}


	}

}
