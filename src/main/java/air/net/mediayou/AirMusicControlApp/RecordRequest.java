/*
 * Sets the record flags from the mode, then checks isSessionReady on the calling thread's Looper,
 * 100 ms after construction and every second after that. Once the session is ready, a background
 * thread sends SetVinylRecord with start equal to the mode and stores the reply in serverResponse.
 */
package air.net.mediayou.AirMusicControlApp;

import app2.AppSettings;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class RecordRequest {
	private String tag = "##RECFunction";
	private final int mode;

	RecordRequest(int action_number) {
		mode = action_number;
		// Mode 1 sets recordOp 0 and recordStatus 1. Any other value sets the reverse.
		if (mode == 1) {
			AppSettings.recordOp = 0;
			AppSettings.recordStatus = 1;
		} else {
			AppSettings.recordOp = 1;
			AppSettings.recordStatus = 0;
		}
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (AppSettings.isSessionReady) {
					new FetchThread().start();
				} else {
					handler.postDelayed(this, 1000);
				}
			}
		}, 100);
	}

	private class FetchThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				// Clear Old Vars
				AppSettings.serverResponse = "";
				// Clearing isSessionReady holds off other code waiting on it until the finally
				// block sets it back, which happens even when the request fails and serverResponse
				// stays empty.
				AppSettings.isSessionReady = false;

				String url = "http://" + AppSettings.serverAddress + "/SetVinylRecord?start=" + mode;

				HttpURLConnection ul = (HttpURLConnection) (new URL(url)).openConnection();
				ul.setRequestProperty("Authorization", AppSettings.authorizationHeader); // Headers
				ul.connect();
				InputStream in = ul.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(in));

				StringBuilder sb = new StringBuilder();
				String inputLine;
				while ((inputLine = br.readLine()) != null) {
					sb.append(inputLine);
				}
				br.close();
				in.close();

				AppSettings.serverResponse = sb.toString().replaceAll("\n", "");
			} //
			catch (Exception ignored) {
			} finally {
				AppSettings.isSessionReady = true;
			}
		}
	}
}
